/*
 * Receives what the leaderboard presenter reports: each page of rows with a flag for a fresh list,
 * the batch options, and the loading state.
 */
package co.valmera.app.leaderboard

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.leaderboard.Leaderboard
import co.valmera.app.ui.base.MvpView

interface LeaderboardView : MvpView {
    fun onLeaderboardLoaded(reset: Boolean, list: ArrayList<Leaderboard>)
    fun onBatchesLoaded(batches: ArrayList<NameId>)
    fun showRefreshing()
    fun hideRefreshing()
    fun onLoadStateChanged(isLoading: Boolean)
    fun onViewReset()
}
