/*
 * Outcome flag shared by every answer; the inbox and PushAmp answers always pass true.
 */
package com.pritanor.android.api.models

open class ApiResponse(private val success: Boolean) {
    fun isSuccess(): Boolean = success
}
