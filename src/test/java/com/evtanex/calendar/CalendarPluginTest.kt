/*
 * Fixes CalendarPlugin's channel behaviour through HostActivity and Reply. The tests cover
 * permission checks and requests, request tracking across a configuration change, opening settings
 * when a rationale is due, calendar and event listing, and the answers for unknown methods or a
 * detached activity. JUnit creates a new instance for each test, so each test gets its own host
 * with the stub provider registered.
 */
package com.evtanex.calendar

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarPluginTest {
    /**
     * setUpCalendarProvider returns Unit; let only sequences it before the activity is built.
     */
    private val host = setUpCalendarProvider().let { Robolectric.buildActivity(HostActivity::class.java).setup().get() }

    private fun answerPermission(result: Int, activity: HostActivity = host) {
        val asked = shadowOf(activity).lastRequestedPermission
        // Checks that READ_CALENDAR was the only permission asked for, then answers with the same
        // request code.
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun checkPermissionTellsGrantedFromNot() {
        // The plugin answers integer codes: 1 before the grant and 2 after it.
        assertEquals(1, host.call("checkPermission").answer)
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_CALENDAR)
        assertEquals(2, host.call("checkPermission").answer)
    }

    @Test
    fun requestPermissionAsksOnAFreshInstallAndAnswersOnce() {
        val request = host.call("requestPermission")
        // Null means the request is pending until the permission result arrives.
        assertNull(request.answer)
        // A second request while one is pending fails at once and leaves the first untouched.
        assertEquals("error IN_PROGRESS", host.call("requestPermission").answer)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertEquals(true, request.answer)

        // Once the first request has been answered, a new one is accepted.
        val denied = host.call("requestPermission")
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(false, denied.answer)
        // With nothing pending, a result with request code 2 is not claimed, so the listener
        // returns false.
        assertFalse(host.plugin.onRequestPermissionsResult(2, arrayOf(), intArrayOf()))
    }

    @Test
    fun requestPermissionGoesToTheActivityRecreatedByAConfigurationChange() {
        host.plugin.onDetachedFromActivityForConfigChanges()
        val recreated = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The result is delivered through the recreated activity, and the Reply still completes.
        host.plugin.onReattachedToActivityForConfigChanges(recreated)
        val request = host.call("requestPermission")
        answerPermission(PackageManager.PERMISSION_GRANTED, recreated)
        assertEquals(true, request.answer)
    }

    @Test
    fun requestPermissionOpensSettingsWhereARationaleIsDue() {
        shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true)
        // With a rationale due, the request answers false at once and opens the system settings
        // screen.
        assertEquals(false, host.call("requestPermission").answer)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(host).nextStartedActivity.action)
    }

    @Test
    fun listCalendarsGivesIdTitleAndColourWithoutAlpha() {
        // 0x803366CC has alpha 0x80, which is dropped, giving "#3366CC". The id comes back as a
        // string.
        val id = host.insert(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME to "Work", Calendars.CALENDAR_COLOR to 0x803366CC.toInt())
        assertEquals(listOf(mapOf("id" to "$id", "title" to "Work", "color" to "#3366CC")), host.call("listCalendars").answer)
    }

    @Test
    fun listEventsGivesTheCalendarsEventsThatOverlapTheWindow() {
        val work = host.insert(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME to "Work")
        val home = host.insert(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME to "Home")
        fun event(calendar: Long, title: String, start: Long, end: Long, allDay: Int) = host.insert(
            Events.CONTENT_URI, Events.CALENDAR_ID to calendar, Events.TITLE to title, Events.DESCRIPTION to "",
            Events.DTSTART to start, Events.DTEND to end, Events.ALL_DAY to allDay
        )
        // Times are in milliseconds. This event runs from 5 s to 12.5 s, starts before the 9.6 s
        // window start, and is reported as 5 and 12 whole seconds.
        val early = event(work, "starts before", 5_000, 12_500, 1)
        // Starts 1 ms after the window's 30 s end, so it is left out.
        event(work, "after", 30_001, 40_000, 0)
        // Overlaps the window but belongs to Home, so it is left out.
        event(home, "other calendar", 10_000, 20_000, 0)
        val inside = event(work, "inside", 20_000, 29_999, 0)

        // The window arrives as a Double and an Int, so the plugin accepts any number for these
        // fields.
        val events = host.call("listEvents", mapOf("calendarId" to "$work", "startTimeSeconds" to 9.6, "endTimeSeconds" to 30)).answer
        assertEquals(
            listOf(
                mapOf("id" to "$early", "title" to "starts before", "description" to "", "startTimeSeconds" to 5L, "endTimeSeconds" to 12L, "allDay" to true),
                mapOf("id" to "$inside", "title" to "inside", "description" to "", "startTimeSeconds" to 20L, "endTimeSeconds" to 29L, "allDay" to false)
            ),
            events
        )
    }

    @Test
    fun everyMethodNeedsAnActivityAndUnknownOnesAreNotImplemented() {
        // An unknown method answers not implemented while the activity is attached.
        assertEquals("not implemented", host.call("deleteCalendar").answer)
        host.plugin.onDetachedFromActivity()
        // The window is passed to every method, so listEvents has its arguments, and its answer
        // reflects only the detachment.
        val window = mapOf("calendarId" to "1", "startTimeSeconds" to 0, "endTimeSeconds" to 1)
        for (method in listOf("checkPermission", "requestPermission", "listCalendars", "listEvents")) {
            assertEquals(method, "error DETACHED", host.call(method, window).answer)
        }
    }
}
