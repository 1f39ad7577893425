/*
 * Thin wrapper over android.util.Log. A null message is logged as the text "null", because
 * Kotlin's toString on a null reference returns it.
 */
package com.pritanor.android.logger

import android.util.Log

/**
 * The SDK's log, written to Logcat.
 */
object Logger {
    fun verbose(tag: String, message: String?) {
        Log.v(tag, message.toString())
    }

    fun debug(tag: String, message: String?) {
        Log.d(tag, message.toString())
    }

    fun info(tag: String, message: String?) {
        Log.i(tag, message.toString())
    }

    fun error(tag: String, message: String?) {
        Log.e(tag, message.toString())
    }
}
