/*
 * Maps the join-room answer and exposes it through Java-style getters. The JvmName on data's
 * getter renames the generated accessor, so the explicit getData function can exist without a JVM
 * signature clash.
 */
package co.valmera.app.data.model.hms.responseModel

import com.google.gson.annotations.SerializedName

/** The server's answer to joining a live room: the room token, HLS and recording settings. */
class JoinHMSSessionResponseModel(@SerializedName("data") @get:JvmName("dataValue") val data: JoinHMSData) {
    fun getData() = data
}

/**
 * Only streamKey, token, meetingUrl, rejoinDelay and allowHandraise have non-null defaults; hlsUrl
 * and hasRecording may be null, and callers must check them.
 */
class JoinHMSData(
    @SerializedName("hlsUrl") private val hlsUrl: String? = null,
    @SerializedName("streamKey") private val streamKey: String = "",
    @SerializedName("token") private val token: String = "",
    @SerializedName("meetingUrl") private val meetingUrl: String = "",
    @SerializedName("rejoinDelay") private val rejoinDelay: Long = 0,
    @SerializedName("allowHandraise") private val allowHandraise: Boolean = false,
    val hasRecording: Recording? = null
) {
    fun getHlsUrl() = hlsUrl
    fun getStreamKey() = streamKey
    fun getToken() = token
    fun getMeetingUrl() = meetingUrl
    fun getRejoinDelay() = rejoinDelay
    fun getAllowHandraise() = allowHandraise
}

class Recording(val video: Boolean? = null, val hls: Boolean? = null)
