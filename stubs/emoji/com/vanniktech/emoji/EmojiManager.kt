// Stand-in for the Vanniktech emoji library (com.vanniktech.emoji), not in this build: the members
// the app calls. It keeps the installed emoji provider.
package com.vanniktech.emoji

interface EmojiProvider

object EmojiManager {
    var provider: EmojiProvider? = null
        private set

    fun install(provider: EmojiProvider) {
        this.provider = provider
    }

    fun destroy() {
        provider = null
    }
}
