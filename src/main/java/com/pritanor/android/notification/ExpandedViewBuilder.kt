/*
 * Builds the RemoteViews for a custom template's expanded state from LayoutIds.expandedView,
 * setting the icon from the given NotificationResources and the two text views from the title and
 * message.
 */
package com.pritanor.android.notification

import android.widget.RemoteViews
import com.pritanor.android.LayoutIds
import com.pritanor.android.ResourceIds

/**
 * The expanded view of the custom templates: the icon, the title and the message.
 */
class ExpandedViewBuilder {

    /** Null when there is neither a title nor a message to show. */
    fun build(resources: NotificationResources, packageName: String, title: String, message: String): RemoteViews? {
        // Either text alone is enough: an empty title with a message still gives a view, with the
        // title set to an empty string.
        if (title.isEmpty() && message.isEmpty()) return null
        val view = RemoteViews(packageName, LayoutIds.expandedView)
        view.setImageViewResource(ResourceIds.appIcon, resources.iconRes)
        view.setTextViewText(ResourceIds.title, title)
        view.setTextViewText(ResourceIds.subtitle, message)
        return view
    }
}
