/*
 * Shared asynchronous front for RequestExecutor: execute queues the request and returns at once.
 */
package com.pritanor.android.api

import com.pritanor.android.api.models.ApiRequest
import com.pritanor.android.api.models.ApiResponse
import java.util.concurrent.Executors

/**
 * Runs requests one after another on its own thread and hands each outcome to the request's
 * callback: onSuccess for a successful response, onFailure otherwise.
 */
class ApiClient private constructor(private val config: SdkConfig) {

    /**
     * One worker thread, so requests run in the order they were queued, and a slow one delays
     * every later one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        // The config from the first call is kept for the process; later arguments are ignored.
        fun getClient(config: SdkConfig): ApiClient {
            return instance ?: synchronized(ApiClient::class.java) {
                instance ?: ApiClient(config).also { instance = it }
            }
        }
    }

    fun execute(request: ApiRequest) {
        executor.execute {
            val response = RequestExecutor(request, config).execute()
            if (response != null && response.isSuccess()) {
                request.callback?.onSuccess(response)
            } else {
                // A request that threw yields null, which becomes ApiResponse(false), so onFailure
                // never receives null.
                request.callback?.onFailure(response ?: ApiResponse(false))
            }
        }
    }
}
