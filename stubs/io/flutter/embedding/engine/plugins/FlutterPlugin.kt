// Stand-in for the Flutter embedding API (not served by any registry here): only the members
// that CalendarPlugin calls. The host (a Flutter engine, or the example) implements the interfaces.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * What the engine hands a plugin it attaches: the messenger its channels talk through.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
