/*
 * Declares the four tables this calendar provider creates; the platform calendar provider also
 * serves instances, extended properties and colors, which this schema lacks.
 */
package us.velvivan.android.syncmate.stubs;

/**
 * Stand-in for the phone's calendar provider (authority "com.android.calendar"): events,
 * calendars, reminders and attendees.
 */
public class CalendarStub extends StubProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title, description,"
                + " eventLocation, dtstart INTEGER, dtend INTEGER, duration, eventTimezone, eventEndTimezone,"
                + " allDay INTEGER, hasAlarm INTEGER, rrule, rdate, exrule, exdate, original_id INTEGER,"
                + " originalInstanceTime INTEGER, lastDate INTEGER, eventStatus INTEGER, hasExtendedProperties INTEGER,"
                + " hasAttendeeData INTEGER, selfAttendeeStatus INTEGER, organizer, guestsCanInviteOthers INTEGER,"
                + " guestsCanModify INTEGER, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                + " calendar_timezone, calendar_color INTEGER, account_name, account_type, sync_events, visible,"
                + " calendar_access_level, ownerAccount)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeEmail,"
                + " attendeeStatus INTEGER, attendeeType INTEGER, attendeeRelationship INTEGER)",
        };
    }
}
