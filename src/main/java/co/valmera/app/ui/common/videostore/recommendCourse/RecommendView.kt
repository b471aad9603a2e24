/*
 * Adds closing the screen, which the presenter calls after a successful send.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import co.valmera.app.ui.base.MvpView

interface RecommendView : MvpView {
    fun closeScreen()
}
