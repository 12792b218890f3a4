/*
 * Drives the schedule dialog against the store. showDialog starts the app and shows a
 * DateTimeDialog. Assertions then read dateTimeState, the date the dialog edits, or
 * planDateTimeState, which only Done commits. Taps on tabs, day cells and the time picker are
 * expected to change the state straight away, without idling.
 */
package com.galravik.sakay

import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.galravik.sakay.core.Mutations
import com.galravik.sakay.models.geo.Place
import com.galravik.sakay.models.geo.PlaceWrapperProps
import com.galravik.sakay.models.geo.PlaceWrapperRef
import com.galravik.sakay.models.geo.PlaceWrapperType
import com.galravik.sakay.util.Screens
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.util.Date

class DateTimeDialogTest : AppTest() {
    /**
     * A getter re-reads the store each time, so the value is current after every dispatch.
     */
    private val dateTimeState get() = store.state.data.dateTimeState

    private fun showDialog(): DateTimeDialog {
        val dialog = DateTimeDialog()
        // show commits the fragment asynchronously; idling runs the commit so the dialog exists
        // before its views are looked up.
        dialog.show(startApp().supportFragmentManager, "schedule")
        idle()
        return dialog
    }

    private fun <T : View> DateTimeDialog.view(id: Int) = requireDialog().findViewById<T>(id)

    /**
     * Lays the calendar out with every day in view, as a render leaves it to the next layout.
     */
    private fun RecyclerView.dayCell(position: Int): View {
        // measure(0, 0) measures both sides unspecified, so the list takes its full size and every
        // day gets a child view. Child positions match adapter positions only while nothing is
        // scrolled.
        measure(0, 0)
        layout(0, 0, measuredWidth, measuredHeight)
        return getChildAt(position)
    }

    @Test
    fun tabsDaysAndTimeEditThePlanDate() {
        val dialog = showDialog()
        val calendar = dialog.view<RecyclerView>(R.id.week_calendar)
        val tabs = dialog.view<TabLayout>(R.id.scheduleTabBar)
        // Eight cells, one per date in nextFewDays.
        assertEquals(8, calendar.adapter!!.itemCount)
        // The dialog opens on the third tab with the time picker disabled while the empty store
        // has no plan date.
        assertEquals(2, tabs.selectedTabPosition)
        assertFalse(dialog.view<TimePicker>(R.id.timePicker).isEnabled)

        // Tab 1 sets isArrival and switches the header to the arrive-by wording; tab 0 switches it
        // back to leave-by.
        tabs.getTabAt(1)!!.select()
        assertTrue(dateTimeState.isArrival)
        assertTrue(dialog.view<TextView>(R.id.planTimeView).text.startsWith("Arrive by "))
        tabs.getTabAt(0)!!.select()
        assertTrue(dialog.view<TextView>(R.id.planTimeView).text.startsWith("Leave by "))

        // Clicking the fourth cell moves the plan date onto that day. Only the day is compared,
        // because the time comes from the earlier plan date or from now.
        calendar.dayCell(3).performClick()
        val day = (calendar.adapter as DateTimeDialog.CalendarRecyclerViewAdapter).props.nextFewDays[3]
        assertEquals(day.clipToDay(), dateTimeState.planDate!!.clipToDay())
        // The selected cell's day number is drawn white; dayCell lays the list out again first
        // because the re-render leaves layout for later.
        assertEquals(Color.WHITE, calendar.dayCell(3).findViewById<TextView>(R.id.day_of_month).currentTextColor)

        // Setting hour 5 through the picker keeps the chosen day.
        dialog.view<TimePicker>(R.id.timePicker).hour = 5
        assertEquals(5, dateTimeState.planDate!!.hourOfDay())
        assertEquals(day.clipToDay(), dateTimeState.planDate!!.clipToDay())
    }

    @Test
    fun doneCommitsAFutureDateAndAttemptsAPlan() {
        val dialog = showDialog()
        // Both ends get a place ref so that AttemptPlan opens the itinerary list; no Place entity
        // is needed because AttemptPlan reads placeRef only.
        for (type in listOf(PlaceWrapperType.ORIGIN, PlaceWrapperType.DESTINATION)) {
            store.dispatch(Mutations.UpdatePlaceWrapperProps(
                PlaceWrapperRef(type), listOf(PlaceWrapperProps.PropPlace(Place(type.name, type.name).reference()))))
        }
        // Arrive-by first, then a date one hour ahead (3,600,000 ms). isArrival stays true because
        // UpdateTempDateToD replaces only planDate.
        store.transact(listOf(Mutations.UpdateScheduleTab(DateTimeDialog.ScheduleTab.ARRIVE_BY),
            Mutations.UpdateTempDateToD(Date(System.currentTimeMillis() + 3_600_000))))
        dialog.view<View>(R.id.doneDate).performClick()
        idle()

        // Done copied the edited state over the committed one unchanged.
        assertEquals(dateTimeState, store.state.data.planDateTimeState)
        assertEquals(Screens.ItineraryList, store.state.data.screen)
        // isAdded false means the dialog was dismissed.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun doneOnAPastTimeCommitsNothingAndCancelCloses() {
        var dialog = showDialog()
        // One minute (60,000 ms) in the past.
        store.dispatch(Mutations.UpdateTempDateToD(Date(System.currentTimeMillis() - 60_000)))
        assertFalse(dialog.view<View>(R.id.doneDate).isEnabled)
        // performClick runs the click listener even on a disabled view, so this checks that Done's
        // own handler commits nothing and still closes the dialog.
        dialog.view<View>(R.id.doneDate).performClick()
        idle()
        assertNull(store.state.data.planDateTimeState.planDate)
        assertFalse(dialog.isAdded)

        dialog = showDialog()
        dialog.view<View>(R.id.cancelDate).performClick()
        idle()
        assertFalse(dialog.isAdded)
        // Cancel's analytics event goes through OnSimpleEvent, which logs the event name under the
        // SideEffects tag.
        assertTrue(ShadowLog.getLogsForTag("SideEffects").any { it.msg == "Schedule Cancel Button - Click" })
    }
}
