/*
 * Exposes the device calendar to Flutter over a method channel named "calendar", handling
 * permission checks and requests, listing calendars, and listing event occurrences in a time
 * window. onMethodCall dispatches each call, but only while an activity is attached (set in
 * onAttachedToActivity, cleared on detach); otherwise it replies with a DETACHED error. A
 * permission request keeps its Result in a field that onRequestPermissionsResult completes and
 * clears, so only one request can be pending at a time. Queries run through the activity's content
 * resolver, and each row becomes a string-keyed map.
 */
package com.evtanex.calendar

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.Settings
import androidx.core.app.ActivityCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import kotlin.math.roundToLong

class CalendarPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
  companion object Constants {
    private val CALENDAR_PROJECTION: Array<String> = arrayOf(
      CalendarContract.Calendars._ID,
      CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
      CalendarContract.Calendars.CALENDAR_COLOR
    )
    /**
     * These positions must match the order of CALENDAR_PROJECTION, so reordering that array means
     * updating these indexes too.
     */
    private const val CALENDAR_ID_INDEX       = 0;
    private const val CALENDAR_NAME_INDEX     = 1;
    private const val CALENDAR_COLOR_INDEX    = 2;


    // This projection is the Instance version, and contains extra fields from the base Event columns.
    private val EVENT_PROJECTION: Array<String> = arrayOf(
      CalendarContract.Instances._ID,
      CalendarContract.Instances.TITLE,
      CalendarContract.Instances.DESCRIPTION,
      CalendarContract.Instances.BEGIN,
      CalendarContract.Instances.END,
      CalendarContract.Instances.ALL_DAY
    )

    /**
     * These positions must follow EVENT_PROJECTION's order, because the cursor reads columns by
     * index rather than by name.
     */
    private const val EVENT_ID_INDEX          = 0;
    private const val EVENT_TITLE_INDEX       = 1;
    private const val EVENT_DESCRIPTION_INDEX = 2;
    private const val EVENT_START_INDEX       = 3;
    private const val EVENT_END_INDEX         = 4;
    private const val EVENT_ALL_DAY_INDEX     = 5;

    /**
     * The single placeholder is bound to the calendarId argument in listEvents.
     */
    private const val EVENT_SELECTION         = "calendar_id = ?"
  }

  private lateinit var channel : MethodChannel
  private var activity: Activity? = null
  /**
   * Holds the caller's Result while the permission dialog is open. A non-null value means a
   * request is still outstanding.
   */
  private var result: MethodChannel.Result? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "calendar")
    channel.setMethodCallHandler(this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity

    // Allow for us to check if the user allows us to see their calendar
    binding.addRequestPermissionsResultListener(this);
  }

  /**
   * After a configuration change, reattaching runs onAttachedToActivity again, which sets the new
   * activity and registers the permission listener on the new binding.
   */
  override fun onDetachedFromActivityForConfigChanges() { onDetachedFromActivity() }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { onAttachedToActivity(binding) }
  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "checkPermission" -> {
        val myActivity = activity
        if (myActivity != null) {
          // The answer is 2 when READ_CALENDAR is granted and 1 when it is not.
          if (ActivityCompat.checkSelfPermission(myActivity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            result.success(2)
          } else {
            result.success(1)
          }
        } else {
          result.error("DETACHED", "Thread is not attached to any activity.", null);
        }
      }
      "requestPermission" -> {
        val myActivity = activity
        if (myActivity != null) {
          // A second request is rejected so that the stored Result is not overwritten and left
          // unanswered.
          if (this.result != null) {
            result.error("IN_PROGRESS", "A permission request is already in progress.", null);
          } else {
            // When a rationale is to be shown (the user has declined before), the dialog is not
            // requested; the system settings screen is opened instead and false is returned at
            // once, before the user acts.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(myActivity, Manifest.permission.READ_CALENDAR)) {
              this.result = result;
              // Request code 1 must match the code that onRequestPermissionsResult handles.
              ActivityCompat.requestPermissions(myActivity, arrayOf(Manifest.permission.READ_CALENDAR), 1)
            } else {
              ActivityCompat.startActivity(myActivity, Intent(Settings.ACTION_SETTINGS), null)
              result.success(false)
            }
          }
        } else {
          result.error("DETACHED", "Thread is not attached to any activity.", null);
        }
      }
      "listCalendars" -> {
        val myActivity = activity
        if (myActivity != null) {
          result.success(listCalendars(myActivity))
        } else {
          result.error("DETACHED", "Thread is not attached to any activity.", null);
        }
      }
      "listEvents" -> {
        val myActivity = activity
        if (myActivity != null) {
          val calendarId = call.argument<String>("calendarId")!!
          // Dart may send an int or a double, so the value goes through Double and is rounded; for
          // example, 1.6 becomes 2. It is then multiplied by 1000 to get milliseconds, so
          // 1700000000 s becomes 1700000000000 ms.
          val startTimeSeconds = call.argument<Number>("startTimeSeconds")!!.toDouble().roundToLong()
          val endTimeSeconds = call.argument<Number>("endTimeSeconds")!!.toDouble().roundToLong()

          result.success(listEvents(myActivity, calendarId, 1000 * startTimeSeconds, 1000 * endTimeSeconds))
        } else {
          result.error("DETACHED", "Thread is not attached to any activity.", null);
        }
      }
      else -> {
        result.notImplemented()
      }
    }
  }
  private fun listCalendars(activity: Activity): List<Map<String, String>> {
    val cursor = activity.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null);

    val calendars: MutableList<Map<String, String>> = ArrayList()
    // A null cursor yields an empty list instead of an error.
    if (cursor != null) {
      while (cursor.moveToNext()) {
        val calendar: MutableMap<String, String> = HashMap()
        calendar["id"] = cursor.getString(CALENDAR_ID_INDEX)
        calendar["title"] = cursor.getString(CALENDAR_NAME_INDEX)
        // The colour is stored as an ARGB int, and masking drops the alpha byte. For example,
        // 0xFF3366CC becomes "#3366CC", and %06X zero-pads 0xFF0000FF to "#0000FF".
        calendar["color"] = String.format("#%06X", cursor.getInt(CALENDAR_COLOR_INDEX) and 0xFFFFFF)
        calendars.add(calendar)
      }
    }

    cursor?.close();

    return calendars
  }

  private fun listEvents(activity: Activity, calendarId: String, startTimeMillis: Long, endTimeMillis: Long): List<Map<String, Any>> {
    // This is for instances, the base uri is for the raw events.
    val uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
    // The Instances URI takes the begin and end milliseconds as path segments in that order. The
    // provider then returns one row per occurrence in that range, so recurring events appear once
    // for each occurrence.
    ContentUris.appendId(uriBuilder, startTimeMillis);
    ContentUris.appendId(uriBuilder, endTimeMillis);

    val cursor = activity.contentResolver.query(uriBuilder.build(), EVENT_PROJECTION, EVENT_SELECTION, arrayOf(calendarId), null);

    val events: MutableList<Map<String, Any>> = ArrayList()
    if (cursor != null) {
      while (cursor.moveToNext()) {
        val event: MutableMap<String, Any> = HashMap()
        event["id"] = cursor.getString(EVENT_ID_INDEX)
        event["title"] = cursor.getString(EVENT_TITLE_INDEX)
        event["description"] = cursor.getString(EVENT_DESCRIPTION_INDEX)
        // Integer division truncates milliseconds to seconds, so 1700000000999 becomes 1700000000.
        event["startTimeSeconds"] = cursor.getLong(EVENT_START_INDEX) / 1000
        event["endTimeSeconds"] = cursor.getLong(EVENT_END_INDEX) / 1000
        // ALL_DAY is stored as an integer flag, and any positive value maps to true.
        event["allDay"] = cursor.getInt(EVENT_ALL_DAY_INDEX) > 0
        events.add(event)
      }
    }

    cursor?.close();

    return events
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
    return when (requestCode) {
      1 -> {
        // The pending Result receives true only if the first grant result is PERMISSION_GRANTED;
        // an empty array gives false. Clearing the field lets the next requestPermission proceed,
        // and returning true marks code 1 as handled.
        result?.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        result = null

        true
      }
      else -> false
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Removing the handler stops the channel from delivering calls to this instance.
    channel.setMethodCallHandler(null)
  }
}
