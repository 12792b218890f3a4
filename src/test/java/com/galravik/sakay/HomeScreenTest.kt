/*
 * Checks the home screen's shortcut strip and search button against the store. Places are seeded
 * straight into the state with seedPlaces or set through UpdatePlaceWrapperProps. Each test then
 * reads the entityDB wrappers and AppData to see what a tap dispatched.
 */
package com.galravik.sakay

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galravik.sakay.core.Mutations
import com.galravik.sakay.models.geo.Place
import com.galravik.sakay.models.geo.PlaceWrapper
import com.galravik.sakay.models.geo.PlaceWrapperProps
import com.galravik.sakay.models.geo.PlaceWrapperRef
import com.galravik.sakay.models.geo.PlaceWrapperType
import com.galravik.sakay.util.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeScreenTest : AppTest() {
    private val home = Place("home", "Bahay")
    private val work = Place("work", "Opisina")
    /**
     * Six searches, one more than the strip shows.
     */
    private val searches = (1..6).map { Place("s$it", "Search $it") }

    /**
     * The cast throws if no wrapper is stored for the type; emptyDatabase stores one for every
     * type.
     */
    private fun wrapper(type: PlaceWrapperType) = store.state.entityDB[PlaceWrapperRef(type)] as PlaceWrapper

    private fun setPlace(type: PlaceWrapperType, place: Place) = store.dispatch(
        Mutations.UpdatePlaceWrapperProps(PlaceWrapperRef(type), listOf(PlaceWrapperProps.PropPlace(place.reference())))
    )

    private fun MainActivity.strip() = findViewById<LinearLayout>(R.id.shortcutsLayout)

    @Test
    fun appStartsWithTheHomeScreenAndClearsTheTripsEnds() {
        // The origin is set before the start so the test can see the start clear it.
        seedPlaces(null, null, listOf(home))
        setPlace(PlaceWrapperType.ORIGIN, home)
        val activity = startApp()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HomeFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.searchButton).visibility)
        assertNull(wrapper(PlaceWrapperType.ORIGIN).placeRef)
    }

    @Test
    fun shortcutStripShowsSavedPlacesAndFiveSearchesBetweenSpacers() {
        val activity = startApp()
        // An empty store gives no shortcuts and hides the strip.
        assertEquals(0, activity.strip().childCount)
        assertEquals(View.GONE, activity.strip().visibility)

        seedPlaces(home, work, searches)
        // seedPlaces sets state without rendering, so an empty transaction re-renders every
        // subscriber against the seeded places.
        store.transact(emptyList())
        val strip = activity.strip()
        assertEquals(View.VISIBLE, strip.visibility)
        // The first and last children are spacers and are skipped. The expected order is Home,
        // Work, then the five most recent searches in history order.
        val texts = (1 until strip.childCount - 1).map { strip.getChildAt(it).findViewById<TextView>(R.id.shortcutText).text }
        assertEquals(listOf("Home", "Work") + searches.take(5).map { it.primary }, texts)
        // The spacer width is 12 dp converted to pixels and truncated; at density 2 that is 24.
        val spacerWidth = (12 * activity.resources.displayMetrics.density).toInt()
        assertEquals(spacerWidth, strip.getChildAt(0).layoutParams.width)
        assertEquals(spacerWidth, strip.getChildAt(strip.childCount - 1).layoutParams.width)
    }

    @Test
    fun tappingShortcutsOpensTheSearchWithThePlaceAsDestination() {
        // With no work place the strip runs spacer, Home, first search, second search, so child 3
        // is searches[1].
        seedPlaces(home, null, searches.take(2))
        val activity = startApp()
        activity.strip().getChildAt(3).performClick()

        assertEquals(Screens.Search, store.state.data.screen)
        assertEquals(PlaceWrapperRef(PlaceWrapperType.ORIGIN), store.state.data.currentPlaceWrapper)
        // The origin is reset to an empty wrapper, place and query alike, while the tapped place
        // becomes the destination.
        assertEquals(PlaceWrapper(), wrapper(PlaceWrapperType.ORIGIN))
        assertEquals(searches[1].reference(), wrapper(PlaceWrapperType.DESTINATION).placeRef)
        // The tapped search moves to the front of the history.
        assertEquals(listOf(searches[1], searches[0]).map { it.reference() }, store.state.data.previousSearches)
        // Tapping a search leaves the home wrapper's lastAccess unset; tapping Home below stamps
        // it.
        assertNull(wrapper(PlaceWrapperType.HOME).lastAccess)

        activity.strip().getChildAt(1).performClick()
        assertEquals(home.reference(), wrapper(PlaceWrapperType.DESTINATION).placeRef)
        assertNotNull(wrapper(PlaceWrapperType.HOME).lastAccess)
    }

    @Test
    fun searchButtonClearsBothEndsAndOpensTheSearch() {
        val activity = startApp()
        setPlace(PlaceWrapperType.ORIGIN, home)
        setPlace(PlaceWrapperType.DESTINATION, work)
        // The current wrapper is pointed at the destination first, to show that the button resets
        // it to the origin.
        store.dispatch(Mutations.UpdateCurrentPlaceWrapper(PlaceWrapperRef(PlaceWrapperType.DESTINATION)))
        activity.findViewById<View>(R.id.searchButton).performClick()

        assertEquals(Screens.Search, store.state.data.screen)
        assertEquals(PlaceWrapperRef(PlaceWrapperType.ORIGIN), store.state.data.currentPlaceWrapper)
        assertNull(wrapper(PlaceWrapperType.ORIGIN).placeRef)
        assertNull(wrapper(PlaceWrapperType.DESTINATION).placeRef)
    }
}
