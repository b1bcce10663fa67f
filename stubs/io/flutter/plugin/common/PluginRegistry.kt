// Stand-in for the Flutter embedding API (not served by any registry here): only the members
// that CalendarPlugin calls. The host (a Flutter engine, or the example) implements the interfaces.
package io.flutter.plugin.common

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        /**
         * Returns true where this listener handled the answer to requestCode.
         */
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
