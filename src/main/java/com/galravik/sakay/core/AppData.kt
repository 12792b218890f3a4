/*
 * Defines the state the store holds and the mutations that change it. Each mutation takes a
 * DefaultDatabase and returns a changed copy. Place wrapper edits replace the wrapper entity in
 * entityDB. Date edits go through updateDateTime into dateTimeState, the copy the schedule dialog
 * edits. CommitPlanDate alone moves that copy into planDateTimeState, so edits that are never
 * committed leave planning untouched.
 */
package com.galravik.sakay.core

import com.galravik.sakay.DateTimeDialog.ScheduleTab
import com.galravik.sakay.copy
import com.galravik.sakay.hourOfDay
import com.galravik.sakay.minutes
import com.galravik.sakay.models.geo.PlaceRef
import com.galravik.sakay.models.geo.PlaceWrapper
import com.galravik.sakay.models.geo.PlaceWrapperProps
import com.galravik.sakay.models.geo.PlaceWrapperRef
import com.galravik.sakay.models.geo.PlaceWrapperType
import com.galravik.sakay.util.Screens
import java.util.Date

/**
 * A plan's date: null means leave now.
 */
data class DateTimeState(val planDate: Date? = null, val isArrival: Boolean = false)

/**
 * Saved places and trip ends are held only as PlaceWrapperRef keys; their wrappers live in
 * entityDB, so reading them goes through denormalize.
 */
data class AppData(
    val home: PlaceWrapperRef = PlaceWrapperRef(PlaceWrapperType.HOME),
    val work: PlaceWrapperRef = PlaceWrapperRef(PlaceWrapperType.WORK),
    /** Most recently used first. */
    val previousSearches: List<PlaceRef> = emptyList(),
    val currentPlaceWrapper: PlaceWrapperRef = PlaceWrapperRef(PlaceWrapperType.ORIGIN),
    /** The screen on show; null is the home screen. */
    val screen: Screens? = null,
    /** The date edited in the schedule dialog. */
    val dateTimeState: DateTimeState = DateTimeState(),
    /** The committed date that planning reads. */
    val planDateTimeState: DateTimeState = DateTimeState()
)

/**
 * The state at start: no saved place, no history and every place wrapper empty.
 */
fun emptyDatabase() = DefaultDatabase(
    AppData(),
    PlaceWrapperType.values().associate<PlaceWrapperType, Ref, Any> { PlaceWrapperRef(it) to PlaceWrapper() }
)

object Mutations {
    data class UpdateCurrentPlaceWrapper(val ref: PlaceWrapperRef) : Mutation {
        /**
         * This only marks which wrapper is being edited; no entity changes.
         */
        override fun apply(db: DefaultDatabase<AppData>) = db.copy(data = db.data.copy(currentPlaceWrapper = ref))
    }

    data class UpdatePlaceWrapperProps(val ref: PlaceWrapperRef, val props: List<PlaceWrapperProps>) : Mutation {
        override fun apply(db: DefaultDatabase<AppData>): DefaultDatabase<AppData> {
            // Props are applied in list order, so a later prop of the same kind wins. For example,
            // PropPlace(null) then PropSearchQuery("") clears both fields. The cast throws if
            // entityDB has no wrapper under ref; emptyDatabase puts one in for every type.
            val wrapper = props.fold(db.entityDB[ref] as PlaceWrapper) { wrapper, prop ->
                when (prop) {
                    is PlaceWrapperProps.PropPlace -> wrapper.copy(placeRef = prop.ref)
                    is PlaceWrapperProps.PropSearchQuery -> wrapper.copy(searchQuery = prop.text)
                }
            }
            // Adding a pair to the map replaces only the entry for ref and keeps every other
            // entity.
            return db.copy(entityDB = db.entityDB + (ref to wrapper))
        }
    }

    /**
     * Leave now drops the plan date; the other tabs keep it, or take now.
     */
    data class UpdateScheduleTab(val tab: ScheduleTab) : Mutation {
        override fun apply(db: DefaultDatabase<AppData>) = db.updateDateTime {
            // From leave now (planDate null) to ARRIVE_BY, the date becomes now and isArrival
            // becomes true. Any other tab keeps an existing date and sets isArrival false.
            // LEAVE_NOW keeps isArrival as it was and only drops the date.
            if (tab == ScheduleTab.LEAVE_NOW) it.copy(planDate = null)
            else DateTimeState(it.planDate ?: Date(), tab == ScheduleTab.ARRIVE_BY)
        }
    }

    /**
     * Moves the plan date to the given day, keeping its time of day.
     */
    data class UpdateTempDateDoW(val day: Date) : Mutation {
        override fun apply(db: DefaultDatabase<AppData>) = db.updateDateTime {
            val planDate = it.planDate ?: Date()
            // For a plan date of 6 January 15:42 and a day of 9 January 00:00, the result is 9
            // January 15:42. Seconds and milliseconds come from day, since copy changes only the
            // fields given. With no plan date yet, the time of day is taken from now.
            it.copy(planDate = day.copy(hours = planDate.hourOfDay(), minutes = planDate.minutes()))
        }
    }

    data class UpdateTempDateToD(val date: Date) : Mutation {
        /**
         * Replaces the whole date, day and time alike, and leaves isArrival unchanged.
         */
        override fun apply(db: DefaultDatabase<AppData>) = db.updateDateTime { it.copy(planDate = date) }
    }

    // Cancelling the dialog without this leaves planDateTimeState as it was.
    object CommitPlanDate : Mutation {
        override fun apply(db: DefaultDatabase<AppData>) =
            db.copy(data = db.data.copy(planDateTimeState = db.data.dateTimeState))
    }

    // Every date mutation goes through here, so only dateTimeState changes and the rest of AppData
    // and entityDB is kept.
    private fun DefaultDatabase<AppData>.updateDateTime(update: (DateTimeState) -> DateTimeState) =
        copy(data = data.copy(dateTimeState = update(data.dateTimeState)))
}
