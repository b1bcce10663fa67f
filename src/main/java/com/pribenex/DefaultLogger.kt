/*
 * Prints log lines with a level prefix to standard output, plus the throwable's stack trace for
 * errors.
 */
package com.pribenex

class DefaultLogger : Logger {
    override fun info(message: String) {
        println("INFO: $message")
    }

    override fun error(message: String, throwable: Throwable?) {
        println("ERROR: $message")
        throwable?.printStackTrace()
    }
}
