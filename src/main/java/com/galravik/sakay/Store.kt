/*
 * Holds the one app-wide store, started from the empty database, and the props types that screens
 * read from it.
 */
package com.galravik.sakay

import com.galravik.sakay.core.DateTimeState
import com.galravik.sakay.core.Store
import com.galravik.sakay.core.emptyDatabase
import com.galravik.sakay.models.geo.Place
import com.galravik.sakay.models.geo.PlaceWrapper
import java.util.Date

/**
 * The app's one store.
 */
val store = Store(emptyDatabase())

data class HomeFragmentProps(val home: PlaceWrapper, val work: PlaceWrapper, val previousSearches: List<Place>)

/**
 * Tests match the dialog's calendar cells to nextFewDays by position.
 */
data class DateTimeDialogProps(
    val dateTimeState: DateTimeState,
    val scheduleTab: DateTimeDialog.ScheduleTab,
    val nextFewDays: List<Date>,
    val today: Date,
    val isValid: Boolean
)
