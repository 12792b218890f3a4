/*
 * Checks store rules as pure functions: each Transaction's apply maps one database to the next.
 * The then helper folds transactions over an empty database, and the tests compare the resulting
 * date-time state or whole databases.
 */
package com.galravik.sakay

import com.galravik.sakay.DateTimeDialog.ScheduleTab
import com.galravik.sakay.core.AppData
import com.galravik.sakay.core.DateTimeState
import com.galravik.sakay.core.DefaultDatabase
import com.galravik.sakay.core.Mutations
import com.galravik.sakay.core.Transaction
import com.galravik.sakay.core.emptyDatabase
import com.galravik.sakay.core.sideeffects.SideEffects
import com.galravik.sakay.models.geo.PlaceRef
import com.galravik.sakay.models.geo.PlaceWrapperProps
import com.galravik.sakay.models.geo.PlaceWrapperRef
import com.galravik.sakay.models.geo.PlaceWrapperType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.GregorianCalendar

class StoreRulesTest {
    /**
     * Applies the transactions left to right, each to the previous result; with none, it returns
     * the receiver unchanged.
     */
    private fun DefaultDatabase<AppData>.then(vararg transactions: Transaction) =
        transactions.fold(this) { db, transaction -> transaction.apply(db) }

    /**
     * GregorianCalendar months count from zero, so every date here falls in the first month; only
     * the day and the time vary.
     */
    private fun date(day: Int, hour: Int, minute: Int) = GregorianCalendar(2025, 0, day, hour, minute).time

    @Test
    fun scheduleTabsKeepOrDropThePlanDateAndADayKeepsItsTime() {
        val arrival = emptyDatabase().then(
            Mutations.UpdateTempDateToD(date(6, 15, 42)),
            Mutations.UpdateScheduleTab(ScheduleTab.ARRIVE_BY)
        )
        // ARRIVE_BY keeps the temporary date and sets the state's second field to true.
        assertEquals(DateTimeState(date(6, 15, 42), true), arrival.data.dateTimeState)
        // LEAVE_BY keeps the same date but sets the second field to false.
        assertEquals(
            DateTimeState(date(6, 15, 42), false),
            arrival.then(Mutations.UpdateScheduleTab(ScheduleTab.LEAVE_BY)).data.dateTimeState
        )
        // LEAVE_NOW drops the plan date.
        assertNull(arrival.then(Mutations.UpdateScheduleTab(ScheduleTab.LEAVE_NOW)).data.dateTimeState.planDate)
        // Only the day is taken from the argument: day 9 at 8:00 applied to day 6 at 15:42 gives
        // day 9 at 15:42.
        assertEquals(date(9, 15, 42), arrival.then(Mutations.UpdateTempDateDoW(date(9, 8, 0))).data.dateTimeState.planDate)
    }

    @Test
    fun attemptPlanWithoutADestinationStaysPut() {
        val originOnly = emptyDatabase().then(Mutations.UpdatePlaceWrapperProps(
            PlaceWrapperRef(PlaceWrapperType.ORIGIN), listOf(PlaceWrapperProps.PropPlace(PlaceRef("a")))
        ))
        // With no destination set, AttemptPlan yields a database equal to its input.
        assertEquals(originOnly, originOnly.then(SideEffects.AttemptPlan))
    }
}
