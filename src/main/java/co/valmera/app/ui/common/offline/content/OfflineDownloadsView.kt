package co.valmera.app.ui.common.offline.content

import co.valmera.app.data.model.offline.ContentSection
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.base.MvpView

/**
 * The downloaded courses screen and the downloaded files screen: each shows what it asked for.
 */
interface OfflineDownloadsView : MvpView {
    fun onSectionsLoaded(list: ArrayList<ContentSection>)
    fun onContentsLoaded(contents: ArrayList<OfflineContent>)
}
