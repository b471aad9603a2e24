/*
 * Receives the loaded test stats from the presenter so the screen can show them.
 */
package co.valmera.app.ui.common.videostore.teststats

import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.base.MvpView

interface StoreTestStatsView : MvpView {
    fun showTestStats(studentTestStats: StudentTestStatsv2)
}
