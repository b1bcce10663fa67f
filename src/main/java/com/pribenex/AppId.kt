package com.pribenex

/**
 * The app's identifier in the SDK portal.
 */
data class AppId(val string: String) {
    fun isEmpty(): Boolean = string.isEmpty()
}
