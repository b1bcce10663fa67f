package com.pribenex

/**
 * Device information from Android Build and device identifiers.
 */
data class DeviceInfo(
    val versionRelease: String, // Build.VERSION.RELEASE (OS version string)
    val versionSdk: Int, // Build.VERSION.SDK_INT (API level)
    val model: String, // Build.MODEL (device model)
    val manufacturer: String, // Build.MANUFACTURER (device manufacturer)
    val androidId: String? = null // ANDROID_ID setting (only read on API 26+)
) {
    companion object {
        /**
         * Creates DeviceInfo from Android Build, including ANDROID_ID if available (API 26+).
         * ANDROID_ID is read through the Context's content resolver.
         */
        fun fromBuild(context: android.content.Context): DeviceInfo {
            // Any failure while reading ANDROID_ID yields null, so device info is still built.
            val androidId = try {
                // Below API 26 (O), ANDROID_ID is never read and stays null.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // An empty ANDROID_ID is turned into null, so callers only need a null check.
                    android.provider.Settings.Secure.getString(
                        context.contentResolver,
                        android.provider.Settings.Secure.ANDROID_ID
                    )?.takeIf { it.isNotEmpty() }
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
            
            return DeviceInfo(
                versionRelease = android.os.Build.VERSION.RELEASE,
                versionSdk = android.os.Build.VERSION.SDK_INT,
                model = android.os.Build.MODEL,
                manufacturer = android.os.Build.MANUFACTURER,
                androidId = androidId
            )
        }
    }
}
