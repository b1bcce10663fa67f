// Stand-in for the Flutter embedding API (not served by any registry here): only the members
// that CalendarPlugin calls. The host (a Flutter engine, or the example) implements the interfaces.
package io.flutter.plugin.common

/**
 * A call of method from the Dart side; arguments is a map where the method takes named arguments.
 */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
