// Stand-in for the Flutter embedding API (not served by any registry here): only the members
// that CalendarPlugin calls. The host (a Flutter engine, or the example) implements the interfaces.
package io.flutter.embedding.engine.plugins.activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
