// Stand-in for the Flutter embedding API (not served by any registry here): only the members
// that CalendarPlugin calls. The host (a Flutter engine, or the example) implements the interfaces.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * The answer to one call, given once: a value, an error, or that the method is unknown.
     */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
