package com.galravik.sakay

import java.util.Calendar
import java.util.Date

/**
 * Returns a new Date in the default time zone with only the given fields replaced. Calendar is
 * lenient, so minutes = 75 rolls over to 15 past the next hour.
 */
fun Date.copy(
        days: Int? = null,
        hours: Int? = null,
        minutes: Int? = null,
        seconds: Int? = null,
        milliseconds: Int? = null,
        dayOfWeek: Int? = null
): Date =
        Calendar.getInstance().run {
            time = this@copy
            if (days != null) set(Calendar.DAY_OF_MONTH, days)
            if (hours != null) set(Calendar.HOUR_OF_DAY, hours)
            if (minutes != null) set(Calendar.MINUTE, minutes)
            if (seconds != null) set(Calendar.SECOND, seconds)
            if (milliseconds != null) set(Calendar.MILLISECOND, milliseconds)
            if (dayOfWeek != null) set(Calendar.DAY_OF_WEEK, dayOfWeek)
            time
        }

/**
 * Local midnight with milliseconds zeroed, so 15:42:10.250 becomes 00:00:00.000 on the same day.
 */
fun Date.clipToDay() = copy(hours = 0, minutes = 0, seconds = 0, milliseconds = 0)

/**
 * Read in the default time zone.
 */
fun Date.hourOfDay(): Int = Calendar.getInstance().run { time = this@hourOfDay; get(Calendar.HOUR_OF_DAY) }
fun Date.minutes(): Int = Calendar.getInstance().run { time = this@minutes; get(Calendar.MINUTE) }
