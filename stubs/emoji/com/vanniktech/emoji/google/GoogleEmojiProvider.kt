// Stand-in for the Vanniktech emoji library (see ../EmojiManager.kt): the Google emoji set.
package com.vanniktech.emoji.google

import com.vanniktech.emoji.EmojiProvider

class GoogleEmojiProvider : EmojiProvider
