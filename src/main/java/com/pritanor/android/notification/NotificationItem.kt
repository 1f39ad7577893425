package com.pritanor.android.notification

import com.pritanor.android.notification.model.NotificationModel

/**
 * A stored payload with the model built from it.
 */
class NotificationItem(val payload: String, val content: NotificationModel)
