// Stand-in for the Flutter embedding API (not served by any registry here): only the members
// that CalendarPlugin calls. The host (a Flutter engine, or the example) implements the interfaces.
package io.flutter.plugin.common

/**
 * Carries the Dart side's method calls to the handler registered under a channel's name; the host
 * keeps the handlers and looks them up by that name. A null handler unregisters the channel.
 */
interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
