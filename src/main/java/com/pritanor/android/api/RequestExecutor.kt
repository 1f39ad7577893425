/*
 * Performs one synchronous HTTP exchange, used from ApiClient's worker thread. It opens the URL,
 * sends the optional JSON array body, checks the status, and parses the answer according to the
 * request type.
 */
package com.pritanor.android.api

import com.pritanor.android.api.models.ApiRequest
import com.pritanor.android.api.models.ApiResponse
import com.pritanor.android.api.models.InboxResponse
import com.pritanor.android.api.models.SMTPushAmpResponse
import com.pritanor.android.logger.Logger
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Runs one request on the calling thread. The response class follows the request type; an HTTP
 * error gives an unsuccessful response, and a failure to connect or to read the answer gives null.
 */
class RequestExecutor(private val request: ApiRequest, private val config: SdkConfig = SdkConfig.getConfig()) {

    private val tag = RequestExecutor::class.java.simpleName

    fun execute(): ApiResponse? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(request.getUrl()).openConnection() as HttpURLConnection
            connection.requestMethod = request.httpMethod.name
            connection.connectTimeout = config.connectTimeoutMs
            connection.readTimeout = config.readTimeoutMs
            // Only a request with a body writes output. The array's JSON text is sent as UTF-8,
            // Kotlin's default charset for toByteArray.
            request.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Any status outside 200–299, such as 304 or 500, returns ApiResponse(false) without
            // reading the body; the finally block still disconnects.
            if (connection.responseCode !in 200..299) {
                Logger.error(tag, "${request.requestType} answered ${connection.responseCode}")
                return ApiResponse(false)
            }
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            // The when covers every request type, so it is the value of the try. An EVENTS answer
            // is read but its content is discarded.
            when (request.requestType) {
                ApiRequest.RequestType.INBOX_API -> InboxResponse(JSONObject(answer))
                ApiRequest.RequestType.PUSH_AMPLIFICATION -> SMTPushAmpResponse(JSONObject(answer))
                ApiRequest.RequestType.EVENTS -> ApiResponse(true)
            }
        } catch (e: Exception) {
            Logger.error(tag, e.message.toString())
            null
        } finally {
            connection?.disconnect()
        }
    }
}
