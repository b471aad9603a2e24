package co.valmera.app.data.model.leaderboard

import android.graphics.Bitmap

/** What a share hands to Android: an image and its text. */
class WhatsAppSharingContent(val bitmap: Bitmap?, val shareText: String?)
