/*
 * One fixed configuration: a 15 s connect timeout and a 30 s read timeout.
 */
package com.pritanor.android.api

/**
 * Network settings of the SDK.
 */
class SdkConfig private constructor(val connectTimeoutMs: Int, val readTimeoutMs: Int) {

    companion object {
        private val config = SdkConfig(15_000, 30_000)

        fun getConfig(): SdkConfig = config
    }
}
