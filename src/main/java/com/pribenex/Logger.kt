package com.pribenex

/**
 * Simple logging abstraction used by the SDK.
 */
interface Logger {
    fun info(message: String)
    /**
     * The throwable is optional, so plain messages pass none.
     */
    fun error(message: String, throwable: Throwable? = null)
}
