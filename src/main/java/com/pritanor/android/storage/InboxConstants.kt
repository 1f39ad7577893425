/*
 * Maps inbox source kinds to the backend's type string, e.g. pushType.value() gives "push".
 */
package com.pritanor.android.storage

/**
 * Where an inbox item came from, as the backend's "type" names it.
 */
enum class InboxConstants(private val type: String) {
    pushType("push");

    fun value(): String = type
}
