/*
 * Callback for the two outcomes of one ApiRequest; onFailure also gets an unsuccessful response
 * when none was produced.
 */
package com.pritanor.android.api

import com.pritanor.android.api.models.ApiResponse

/**
 * Told the outcome of a request run by [ApiClient], on the client's thread.
 */
interface ApiCallback {
    fun onSuccess(response: ApiResponse)

    fun onFailure(response: ApiResponse)
}
