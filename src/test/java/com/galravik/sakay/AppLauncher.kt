/*
 * Launches the app's launcher activity under Robolectric with places taken from system properties.
 * It then walks the view trees of the home screen and the schedule dialog, prints their texts and
 * draws each into a PNG. show and texts accept any view, so the dialog is captured through its own
 * window's decor view.
 */
package com.galravik.sakay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galravik.sakay.models.geo.Place
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a phone would, under Robolectric (not part of the test run):
 * mvn test -Dtest=AppLauncher [-Dhome=… -Dwork=… -Dsearches="…;…"]
 * It seeds the saved places and previous searches, prints what the home screen and the schedule
 * dialog show and saves their screenshots as target/home.png and target/schedule.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {
    @Test
    fun launch() {
        // A place's id is its name in lower case and its label is the name itself; "Ortigas
        // Center" gets the id "ortigas center".
        val place = { name: String -> Place(name.lowercase(), name) }
        // A missing property falls back to its default, while a blank one gives no home, no work
        // or no searches. Searches are split on semicolons with blanks dropped and kept in the
        // given order, most recent first.
        seedPlaces(
            System.getProperty("home", "Bahay").takeIf { it.isNotBlank() }?.let(place),
            System.getProperty("work", "Ortigas Center").takeIf { it.isNotBlank() }?.let(place),
            System.getProperty("searches", "SM Megamall;UP Diliman;Intramuros").split(";").filter { it.isNotBlank() }.map(place)
        )
        val application = RuntimeEnvironment.getApplication()
        // The activity comes from the manifest's launch intent rather than being named, so this
        // follows whichever activity the app declares as its entry.
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup runs create through resume and makes the window visible, so the decor view is laid
        // out at the configured 360 by 640 dp.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as FragmentActivity
        show("home", activity.window.decorView)

        // The fragment commit is asynchronous; idling lets it run before the dialog is looked up
        // by its tag.
        DateTimeDialog().show(activity.supportFragmentManager, "schedule")
        idle()
        show("schedule", (activity.supportFragmentManager.findFragmentByTag("schedule") as DateTimeDialog).requireDialog().window!!.decorView)
    }

    private fun show(name: String, view: View) {
        println("$name shows: " + texts(view).joinToString(" | "))
        // createBitmap throws on a zero width or height, so the view must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory and its folder must already exist. PNG
        // ignores the quality value.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$name.png")
    }

    private fun texts(view: View): List<CharSequence> = when {
        // isShown also checks ancestors, so anything under a hidden parent is skipped.
        !view.isShown -> emptyList()
        // Buttons and edit fields are TextViews too; empty texts are dropped.
        view is TextView -> listOf(view.text).filter { it.isNotEmpty() }
        // Children are visited in order, which gives a depth-first reading order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
