// Stand-in for the Flutter embedding API (not served by any registry here): only the members
// that CalendarPlugin calls. The host (a Flutter engine, or the example) implements the interfaces.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

/**
 * The activity a plugin is attached to. The host hands each permission answer of the activity to
 * the listeners added here.
 */
interface ActivityPluginBinding {
    val activity: Activity
    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener)
}
