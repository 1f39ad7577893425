/*
 * Immutable description of one backend call, assembled through Builder and consumed by
 * RequestExecutor, which uses the type to choose the response parser.
 */
package com.pritanor.android.api.models

import com.pritanor.android.api.ApiCallback
import com.pritanor.android.api.HttpMethod
import org.json.JSONArray

class ApiRequest private constructor(
    val httpMethod: HttpMethod,
    val baseUrl: String,
    val requestPath: String,
    val requestType: RequestType,
    val body: JSONArray?,
    val callback: ApiCallback?
) {

    /** Tells which response class the answer is read into. */
    enum class RequestType {
        INBOX_API,
        PUSH_AMPLIFICATION,
        EVENTS
    }

    /** The base URL and the path joined by a single slash. */
    fun getUrl(): String = baseUrl.trimEnd('/') + "/" + requestPath.trimStart('/')

    /**
     * Defaults are a GET with empty base URL and path, type EVENTS, no body and no callback. Each
     * setter returns the builder for chaining, and every build call creates a new request.
     */
    class Builder {
        private var httpMethod = HttpMethod.GET
        private var baseUrl = ""
        private var requestPath = ""
        private var requestType = RequestType.EVENTS
        private var body: JSONArray? = null
        private var callback: ApiCallback? = null

        fun setHttpMethod(httpMethod: HttpMethod) = apply { this.httpMethod = httpMethod }

        fun setBaseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }

        fun setRequestPath(requestPath: String) = apply { this.requestPath = requestPath }

        fun setRequestType(requestType: RequestType) = apply { this.requestType = requestType }

        fun setBody(body: JSONArray) = apply { this.body = body }

        fun setCallback(callback: ApiCallback) = apply { this.callback = callback }

        fun build() = ApiRequest(httpMethod, baseUrl, requestPath, requestType, body, callback)
    }
}
