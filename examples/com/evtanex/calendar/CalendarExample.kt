/*
 * Runs CalendarPlugin end to end on Robolectric. It registers the stub calendar provider, builds a
 * HostActivity that attaches the plugin, and inserts two calendars and four events through the
 * content resolver. It then calls the "calendar" channel's methods in order and prints each Reply.
 * requestPermission stays pending until the example grants READ_CALENDAR and forwards the
 * activity's permission result to the plugin's listeners.
 */
package com.evtanex.calendar

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.calendar.CalendarProvider

/**
 * The host's part, as a Flutter activity and its engine do it: attaches CalendarPlugin to the
 * engine's messenger and to this activity, passes Dart's calls to the handler registered under a
 * channel's name, and hands the activity's permission answers to the plugin's listeners.
 */
class HostActivity : Activity(), BinaryMessenger, ActivityPluginBinding {
    /**
     * Keyed by channel name. call looks up "calendar" with getValue, which throws
     * NoSuchElementException if nothing is registered under that name.
     */
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    /**
     * Results are not filtered here: every listener receives every permission answer, in the order
     * the listeners were added.
     */
    private val listeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()
    /**
     * Public so that tests can drive the plugin's lifecycle and listener methods directly.
     */
    val plugin = CalendarPlugin()

    /**
     * The binding's activity is the host itself, so the plugin asks for permissions from this
     * activity.
     */
    override val activity: Activity get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The engine is attached before the activity, as a Flutter host does. Both happen in
        // onCreate, so Robolectric's setup() leaves the plugin fully attached.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(this))
        plugin.onAttachedToActivity(this)
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        // A null handler unregisters the channel, which is how the BinaryMessenger contract clears
        // a handler.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.add(listener)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The example and the tests call this by hand with the request code that Robolectric
        // recorded, standing in for the system's answer.
        listeners.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    /**
     * Calls method on the "calendar" channel, as the Dart side does.
     */
    fun call(method: String, arguments: Any? = null): Reply =
        Reply().also { handlers.getValue("calendar").onMethodCall(MethodCall(method, arguments), it) }
}

/**
 * What a call answered: its value, "error CODE", or "not implemented"; null while pending.
 */
class Reply : MethodChannel.Result {
    /**
     * A success with a null result also leaves answer null, so that case looks the same as a
     * pending call.
     */
    var answer: Any? = null

    override fun success(result: Any?) {
        answer = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // Only the code is kept; the message and details are dropped, so callers compare against
        // strings such as "error IN_PROGRESS".
        answer = "error $errorCode"
    }

    override fun notImplemented() {
        answer = "not implemented"
    }
}

/**
 * Inserts a calendar, or an event with its calendar's id, through the content resolver.
 */
fun Activity.insert(table: Uri, vararg values: Pair<String, Any>): Long {
    // Every value is stored as its string. For example, CALENDAR_COLOR 0xFF3366CC.toInt() is
    // -13408564 and goes in as "-13408564".
    val row = ContentValues().apply { values.forEach { (key, value) -> put(key, value.toString()) } }
    // The new row's id is the last path segment of the returned URI. The !! operators throw if the
    // insert returns null or the URI has no path, and toLong throws if the segment is not numeric.
    return contentResolver.insert(table, row)!!.lastPathSegment!!.toLong()
}

fun setUpCalendarProvider() {
    // Routes every content-resolver call on the calendar authority to the stub provider. It must
    // run before the activity is built and before any insert.
    Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
}

/**
 * Run with: mvn -q test -Dtest=CalendarExample
 */
@RunWith(RobolectricTestRunner::class)
class CalendarExample {
    @Test
    fun run() {
        setUpCalendarProvider()
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val work = host.insert(
            CalendarContract.Calendars.CONTENT_URI,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME to "Work",
            CalendarContract.Calendars.CALENDAR_COLOR to 0xFF3366CC.toInt()
        )
        val home = host.insert(
            CalendarContract.Calendars.CONTENT_URI,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME to "Home",
            CalendarContract.Calendars.CALENDAR_COLOR to 0xFFE67E22.toInt()
        )
        // 2026-12-21 00:00 UTC, in seconds.
        val monday = 1797811200L
        // DTSTART and DTEND are in milliseconds. For example, Stand-up at hour 9 for 1 hour gives
        // (1797811200 + 32400) * 1000 = 1797843600000 to 1797847200000, with the description
        // "Stand-up (1 h)".
        fun event(calendar: Long, title: String, startHour: Int, hours: Int, allDay: Boolean = false) = host.insert(
            CalendarContract.Events.CONTENT_URI,
            CalendarContract.Events.CALENDAR_ID to calendar,
            CalendarContract.Events.TITLE to title,
            CalendarContract.Events.DESCRIPTION to "$title ($hours h)",
            CalendarContract.Events.DTSTART to (monday + startHour * 3600) * 1000,
            CalendarContract.Events.DTEND to (monday + (startHour + hours) * 3600) * 1000,
            CalendarContract.Events.ALL_DAY to if (allDay) 1 else 0
        )
        event(work, "Stand-up", 9, 1)
        event(work, "Release review", 14, 2)
        // Hour 34 is Tuesday 10:00, so this event falls outside the Monday window queried later.
        event(work, "Planning", 24 + 10, 1)
        event(home, "Holiday", 0, 24, allDay = true)

        // Asked before any grant; CalendarPluginTest expects the answer 1 here.
        println("checkPermission -> ${host.call("checkPermission").answer}")
        val request = host.call("requestPermission")
        // A null answer means the request is still waiting for the permission result, so the elvis
        // operator prints the pending text.
        println("requestPermission -> ${request.answer ?: "pending: the dialog asks for READ_CALENDAR"}")
        // The user allows it; the activity receives the answer and hands it on.
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The request code that the plugin used is reused below, so the answer matches its pending
        // request.
        val asked = shadowOf(host).lastRequestedPermission
        // Passing the grant to the listeners completes the Reply that requestPermission returned
        // earlier.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        println("requestPermission -> ${request.answer}")
        println("checkPermission -> ${host.call("checkPermission").answer}")
        println("listCalendars -> ${host.call("listCalendars").answer}")
        // The window runs from monday + 28800 to monday + 64800 seconds. Stand-up (09–10) and
        // Release review (14–16) overlap it; Tuesday's Planning does not.
        val monday8To18 = mapOf("calendarId" to "$work", "startTimeSeconds" to monday + 8 * 3600, "endTimeSeconds" to monday + 18 * 3600)
        println("listEvents(Work, Monday 08:00-18:00 UTC) -> ${host.call("listEvents", monday8To18).answer}")
        // 7 * 86400 = 604800 seconds. The window covers the whole week from Monday 00:00, so it
        // holds the all-day Holiday.
        val wholeWeek = mapOf("calendarId" to "$home", "startTimeSeconds" to monday, "endTimeSeconds" to monday + 7 * 86400)
        println("listEvents(Home, that week) -> ${host.call("listEvents", wholeWeek).answer}")
    }
}
