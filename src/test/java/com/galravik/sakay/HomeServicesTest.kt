/*
 * Checks the home screen's services under Robolectric: the Play services error state, the optional
 * update dialog, the survey prompt and its result, and the native ad. Tests that need a flag call
 * setFlags before starting the activity that reads it. They advance the main looper when fades,
 * loads or posted work must finish before checking.
 */
package com.galravik.sakay

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.galravik.sakay.util.SakayApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class HomeServicesTest : AppTest() {
    private fun MainActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun playServicesErrorShowsTheOverlayAndPlaysDialog() {
        val activity = startApp()
        // The test expects the app, as hosted here, to start behind the white overlay with the
        // white toolbar that modifyToolbarForMain(false) sets, and with the error dialog added.
        assertEquals(View.VISIBLE, activity.visibility(R.id.whiteOverlay))
        assertEquals(Color.WHITE, (activity.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("GooglePlayServicesErrorDialog"))
    }

    @Test
    fun updateDialogShowsForAnAvailableUpdateAndOpensTheStore() {
        // Without the needsUpdate flag the dialog stays gone.
        assertEquals(View.GONE, startApp().visibility(R.id.nonCriticalUpdateDialog))

        // required false makes the update optional, so the non-critical dialog is the one that
        // shows.
        setFlags("needsUpdate" to """{"version":"4.4.0","required":false,"message":""}""")
        val activity = startApp()
        assertEquals(View.VISIBLE, activity.visibility(R.id.nonCriticalUpdateDialog))
        activity.findViewById<View>(R.id.updateDialogUpdateBtn).performClick()
        // The started intent carries the same URI as SakayConstants.playStoreUriIntent.
        assertEquals(Uri.parse("market://details?id=com.galravik.sakay"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun closedUpdateDialogAndAcceptedSurveyNotificationShowAgainOnTheNextStart() {
        setFlags("needsUpdate" to """{"version":"4.4.0","required":false,"message":""}""", "surveyMonkey" to """{"hash":"ABC123"}""")
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.get().findViewById<View>(R.id.updateDialogCloseBtn).performClick()
        app.get().findViewById<View>(R.id.surveyNotifButton).performClick()
        // One second of looper time lets the close fade finish before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, app.get().visibility(R.id.nonCriticalUpdateDialog))
        // Pausing, stopping, restarting and resuming the same activity counts as a new start. Both
        // views must come back fully opaque rather than left faded out.
        app.pause().stop().restart().resume()
        for (id in listOf(R.id.nonCriticalUpdateDialog, R.id.surveyMonkeyNotification)) {
            assertEquals(View.VISIBLE, app.get().visibility(id))
            assertEquals(1f, app.get().findViewById<View>(id).alpha)
        }
    }

    @Test
    fun leavingTheHomeScreenWhileTheAdLoadsAndTheDialogFades() {
        // There is no assertion here. The test passes if nothing throws while one activity is
        // destroyed mid-fade, another that was only created and started is destroyed, and a second
        // of pending callbacks then runs.
        setFlags("isAdMobEnabled" to true, "needsUpdate" to """{"version":"4.4.0","required":false,"message":""}""")
        val fading = Robolectric.buildActivity(MainActivity::class.java).setup()
        fading.get().findViewById<View>(R.id.updateDialogCloseBtn).performClick()
        val loading = Robolectric.buildActivity(MainActivity::class.java).create().start()
        fading.pause().stop().destroy()
        loading.stop().destroy()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun closingTheSurveyNotificationKeepsItHiddenOnTheNextStart() {
        setFlags("surveyMonkey" to """{"hash":"ABC123"}""")
        val activity = startApp()
        assertEquals(View.VISIBLE, activity.visibility(R.id.surveyMonkeyNotification))
        activity.findViewById<View>(R.id.surveyNotifClose).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, activity.visibility(R.id.surveyMonkeyNotification))
        // Dismissal is stored in preferences, so a second activity keeps the notification hidden
        // too.
        assertFalse(SurveyMonkeySettings.shouldShowDialog(SakayApplication.applicationContext))
        assertEquals(View.GONE, startApp().visibility(R.id.surveyMonkeyNotification))
    }

    @Test
    fun acceptedSurveyShowsTheThanksWhenItsResultIsOk() {
        setFlags("surveyMonkey" to """{"hash":"ABC123"}""")
        val activity = startApp()
        activity.findViewById<View>(R.id.surveyNotifButton).performClick()
        val survey = shadowOf(activity).nextStartedActivityForResult
        // The test expects this request code, and expects the hash from the surveyMonkey flag to
        // be passed on as an extra.
        assertEquals(8374, survey.requestCode)
        assertEquals("ABC123", survey.intent.getStringExtra("hash"))
        assertEquals(View.VISIBLE, activity.visibility(R.id.loadingOverlay))

        // The result reaches MainActivity.onActivityResult, which hands it to the fragments; the
        // overlay must then hide and the thanks appear.
        shadowOf(activity).receiveResult(survey.intent, Activity.RESULT_OK, null)
        assertEquals(View.GONE, activity.visibility(R.id.loadingOverlay))
        assertEquals(View.VISIBLE, activity.visibility(R.id.surveyMonkeyThanks))
    }

    @Test
    fun nativeAdShowsInTheTemplateWhenAdMobIsEnabled() {
        assertEquals(View.GONE, startApp().visibility(R.id.adTemplateSmall))
        setFlags("isAdMobEnabled" to true)
        val activity = startApp()
        // Idling lets the ad's load callbacks run before the template is checked.
        idle()
        assertEquals(View.VISIBLE, activity.visibility(R.id.adTemplateSmall))
    }
}
