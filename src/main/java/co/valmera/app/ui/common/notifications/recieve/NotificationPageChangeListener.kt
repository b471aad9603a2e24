/*
 * On each page selection, sends a notification_tab_click event whose tab_name is that page's
 * adapter title, or an empty string when it has none.
 */
package co.valmera.app.ui.common.notifications.recieve

import androidx.viewpager.widget.ViewPager
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter

/**
 * Logs which tab of the notification panel the user opens.
 */
class NotificationPageChangeListener(
    private val adapter: CourseTabsAdapter,
    private val activity: NotificationPanelActivity
) : ViewPager.SimpleOnPageChangeListener() {

    override fun onPageSelected(position: Int) {
        EventTracker.trackEvent("notification_tab_click", hashMapOf("tab_name" to (adapter.getPageTitle(position)?.toString() ?: "")), activity)
    }
}
