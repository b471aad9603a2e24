package co.valmera.app.ui.antmedia.player

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection

/** The live player's track selection: adaptive, starting from the bandwidth estimate. */
class CustomTrackSelectionFactory : AdaptiveTrackSelection.Factory()
