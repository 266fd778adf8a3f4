/*
 * Callback for a grant result: when granted it adds the held event to the calendar, otherwise it
 * stores the event's details through setLastCalendarEventDetails.
 */
package com.obsator.rockstar

import com.obsator.rockstar.Rockstar.CalendarEvent
import com.obsator.rockstar.Rockstar.addEventToCalendar
import com.obsator.rockstar.Rockstar.setLastCalendarEventDetails

internal class AddEventToCalendarCallback(
    private val calendarEvent: CalendarEvent
) : (Boolean) -> Unit
{
    override operator fun invoke(granted: Boolean)
    {
        if (granted) {
            addEventToCalendar(calendarEvent)
        } else {
            setLastCalendarEventDetails(calendarEvent)
        }
    }
}
