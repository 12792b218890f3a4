/*
 * Checks the Date helpers copy, clipToDay, hourOfDay and minutes on dates built in the default
 * time zone. date() fills in seconds and milliseconds so the tests can check that they are kept.
 */
package com.galravik.sakay

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.GregorianCalendar

class DateHelpersTest {
    private fun date(day: Int, hour: Int, minute: Int, second: Int = 0, millisecond: Int = 0) =
        GregorianCalendar(2025, Calendar.JANUARY, day, hour, minute, second).apply {
            set(Calendar.MILLISECOND, millisecond)
        }.time

    @Test
    fun copyReplacesOnlyTheGivenFieldsAndClipToDayGivesMidnight() {
        val date = date(6, 15, 42, 10, 250)
        // Changing hours keeps the day, minutes, seconds and milliseconds.
        assertEquals(date(6, 9, 42, 10, 250), date.copy(hours = 9))
        // 75 minutes rolls over, so 15:75 becomes 16:15.
        assertEquals(date(6, 16, 15, 10, 250), date.copy(minutes = 75))
        // Out-of-range values roll over. Day 31 with hour -1 gives 30 January 23:00, and minute 5
        // makes it 23:05. Day 1 then moves it to 1 January 23:05.
        assertEquals(date(1, 23, 5, 10, 250), date.copy(days = 31, hours = -1, minutes = 5).copy(days = 1))
        // clipToDay takes the time down to midnight, including seconds and milliseconds.
        assertEquals(date(6, 0, 0), date.clipToDay())
        assertEquals(15, date.hourOfDay())
        assertEquals(42, date.minutes())
    }
}
