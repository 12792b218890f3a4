/*
 * Gives the Robolectric tests a shared harness over the global store and Remote Config. Before
 * each test, startFresh resets the state and waits until the defaults are in. After each test,
 * releaseFirebase empties them. Helpers start MainActivity, replace flag defaults, seed places
 * straight into the state and run the main looper. Tests must set flags after startFresh and seed
 * places before starting an activity, or re-render by hand.
 */
package com.galravik.sakay

import android.os.Looper
import com.galravik.sakay.core.emptyDatabase
import com.galravik.sakay.models.geo.Place
import com.galravik.sakay.models.geo.PlaceWrapper
import com.galravik.sakay.models.geo.PlaceWrapperRef
import com.galravik.sakay.models.geo.PlaceWrapperType
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app as Robolectric hosts it. Each test starts from an empty store once the app's start has
 * put the Remote Config defaults in; Firebase is let go after it, as the next test's app
 * initialises it again.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startFresh() {
        // store is one object for the whole process, so state left by an earlier test would carry
        // over without this reset.
        store.state = emptyDatabase()
        // The placeSearchUrl default of "arcgis" shows that the app's start has loaded its
        // defaults; any flags a test sets must come after this.
        await { FirebaseRemoteConfig.getInstance().getString("placeSearchUrl") == "arcgis" }
    }

    @After
    fun releaseFirebase() {
        // Remote Config's defaults cache outlives the app, so it is emptied for the next start.
        setFlags()
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * setup runs create, start, postCreate and resume, and makes the window visible.
     */
    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Replaces the Remote Config defaults with these flags.
     */
    fun setFlags(vararg flags: Pair<String, Any>) {
        // Calling this with no flags clears every default; a repeated key keeps its last value.
        val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(*flags))
        await { task.isComplete }
    }

    /**
     * Saves the home and work places and the previous searches, most recent first.
     */
    fun seedPlaces(home: Place?, work: Place?, previousSearches: List<Place>) {
        // Home and work are stored with the searches, so every ref below can be resolved from
        // entityDB.
        val places = listOfNotNull(home, work) + previousSearches
        // State is set directly and no subscriber is rendered. The HOME and WORK wrappers are
        // replaced outright, so any query or lastAccess they held is dropped.
        store.state = store.state.copy(
            data = store.state.data.copy(previousSearches = previousSearches.map { it.reference() }),
            entityDB = store.state.entityDB + places.associateBy { it.reference() } + mapOf(
                PlaceWrapperRef(PlaceWrapperType.HOME) to PlaceWrapper(home?.reference()),
                PlaceWrapperRef(PlaceWrapperType.WORK) to PlaceWrapper(work?.reference())
            )
        )
    }

    /**
     * Runs every task queued on the paused main looper, such as fragment commits and posted
     * callbacks.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(done: () -> Boolean) {
        // Up to 500 rounds with 10 ms sleeps, about five seconds in all, before failing. The error
        // names Remote Config even when setFlags is the caller waiting.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("Remote Config did not take the defaults")
    }
}
