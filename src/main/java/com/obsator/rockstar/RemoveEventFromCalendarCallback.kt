/*
 * Handles the calendar-permission result for one event: if granted, Rockstar removes the event;
 * otherwise the event is passed to Rockstar.setLastCalendarEventDetails.
 */
package com.obsator.rockstar

import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.M)
internal class RemoveEventFromCalendarCallback(private val calendarEvent: Rockstar.CalendarEvent) :
    (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            Rockstar.removeEventFromCalendar(calendarEvent)
        } else {
            Rockstar.setLastCalendarEventDetails(calendarEvent)
        }
    }
}
