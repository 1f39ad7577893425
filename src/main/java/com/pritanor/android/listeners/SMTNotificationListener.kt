/*
 * Single-method hook; source is an integer code passed with each payload.
 */
package com.pritanor.android.listeners

/**
 * Set by the app on Smartech to receive each payload the SDK takes in, with its source.
 */
interface SMTNotificationListener {
    fun onNotificationReceived(payload: String, source: Int)
}
