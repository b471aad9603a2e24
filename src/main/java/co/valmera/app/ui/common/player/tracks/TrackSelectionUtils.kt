package co.valmera.app.ui.common.player.tracks

import com.google.android.exoplayer2.trackselection.MappingTrackSelector

object TrackSelectionUtils {
    /** Whether any renderer has tracks to choose from. */
    @JvmStatic
    fun hasContent(info: MappingTrackSelector.MappedTrackInfo): Boolean =
        (0 until info.rendererCount).any { info.getTrackGroups(it).length > 0 }
}
