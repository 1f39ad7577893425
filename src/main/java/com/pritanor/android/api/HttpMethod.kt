/*
 * The request verbs, set by name on the connection.
 */
package com.pritanor.android.api

enum class HttpMethod {
    GET,
    POST
}
