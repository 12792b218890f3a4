package com.galravik.sakay

import android.os.Looper
import com.galravik.sakay.core.emptyDatabase
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app as Robolectric hosts it: each test starts from an empty store, and Firebase is let go
 * after it, as the next test's app initialises it again.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun emptyStore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        store.state = emptyDatabase()
    }

    @After
    fun releaseFirebase() {
        FirebaseApp.clearInstancesForTest()
    }

    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Replaces the Remote Config defaults that the app set at start with these flags.
     */
    fun setFlags(vararg flags: Pair<String, Any>) {
        val config = FirebaseRemoteConfig.getInstance()
        awaitTask { if (config.getString("placeSearchUrl") == "arcgis") config.setDefaultsAsync(mapOf(*flags)) else null }
    }

    private fun awaitTask(start: () -> Task<*>?) {
        var task: Task<*>? = null
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            task = task ?: start()
            if (task?.isComplete == true) return
            Thread.sleep(10)
        }
        throw AssertionError("Remote Config did not take the defaults")
    }
}
