/*
 * Reads the app id from preferences and the version name from PackageManager on every call;
 * neither value is cached.
 */
package com.pritanor.android.event

import android.content.Context
import com.pritanor.android.preferences.PreferenceStore
import java.net.URLEncoder

/**
 * The query parameters every backend request starts with.
 */
class EventParamsBuilder(private val context: Context) {

    /** "appId=<app_id>&appVersion=<versionName>", URL-encoded. */
    fun buildQuery(): String {
        val appId = PreferenceStore.getInstance(context, null).getString("app_id")
        // A missing versionName is sent as an empty value, giving "appVersion=".
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        return "appId=${URLEncoder.encode(appId, "UTF-8")}&appVersion=${URLEncoder.encode(version, "UTF-8")}"
    }

    fun getAppBundleId(): String = context.packageName
}
