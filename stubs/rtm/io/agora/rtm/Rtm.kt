/*
 * Stand-in for the Agora real-time messaging SDK (io.agora.rtm), which cannot be had here: the
 * members the app calls, doing the work in this process. Channels keep their members and
 * messages in memory (RtmStandIn); a login needs a token, and callbacks arrive on the main thread
 * as the SDK's own do on its thread. RtmStandIn is also the far side: other members joining,
 * sending, leaving, and the connection dropping.
 */
package io.agora.rtm

import android.content.Context
import android.os.Handler
import android.os.Looper

interface ResultCallback<T> {
    fun onSuccess(responseInfo: T?)
    fun onFailure(errorInfo: ErrorInfo)
}

class ErrorInfo(val errorCode: Int, val errorDescription: String = "")

object RtmStatusCode {
    object ConnectionState {
        const val CONNECTION_STATE_DISCONNECTED = 1
        const val CONNECTION_STATE_CONNECTING = 2
        const val CONNECTION_STATE_CONNECTED = 3
        const val CONNECTION_STATE_RECONNECTING = 4
        const val CONNECTION_STATE_ABORTED = 5
    }

    object ConnectionChangeReason {
        const val CONNECTION_CHANGE_REASON_LOGIN = 1
        const val CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2
        const val CONNECTION_CHANGE_REASON_LOGIN_FAILURE = 3
        const val CONNECTION_CHANGE_REASON_INTERRUPTED = 5
        const val CONNECTION_CHANGE_REASON_LOGOUT = 6
    }

    object LoginError {
        const val LOGIN_ERR_INVALID_TOKEN = 6
    }
}

/**
 * A plain class built directly, where the Agora SDK makes messages through
 * RtmClient.createMessage.
 */
class RtmMessage(var text: String)

class RtmChannelMember(val userId: String, val channelId: String)

interface RtmClientListener {
    fun onConnectionStateChanged(state: Int, reason: Int)
}

interface RtmChannelListener {
    fun onMemberCountUpdated(memberCount: Int)
    fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember)
    fun onMemberJoined(member: RtmChannelMember)
    fun onMemberLeft(member: RtmChannelMember)
}

class RtmClient private constructor(private val listener: RtmClientListener) {
    internal var userId: String? = null
    internal val channels = ArrayList<RtmChannel>()

    fun login(token: String?, userId: String, callback: ResultCallback<Void>?) {
        listener.onConnectionStateChanged(
            RtmStatusCode.ConnectionState.CONNECTION_STATE_CONNECTING, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGIN
        )
        RtmStandIn.post {
            // A null or empty token always fails here, while Agora accepts a null token when the
            // project has no app certificate.
            if (token.isNullOrEmpty()) {
                setState(RtmStatusCode.ConnectionState.CONNECTION_STATE_ABORTED, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGIN_FAILURE)
                callback?.onFailure(ErrorInfo(RtmStatusCode.LoginError.LOGIN_ERR_INVALID_TOKEN, "invalid token"))
            } else {
                this.userId = userId
                RtmStandIn.clients.add(this)
                setState(RtmStatusCode.ConnectionState.CONNECTION_STATE_CONNECTED, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
                callback?.onSuccess(null)
            }
        }
    }

    fun logout(callback: ResultCallback<Void>?) {
        channels.toList().forEach { it.leave(null) }
        RtmStandIn.clients.remove(this)
        userId = null
        setState(RtmStatusCode.ConnectionState.CONNECTION_STATE_DISCONNECTED, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_LOGOUT)
        callback?.onSuccess(null)
    }

    fun createChannel(channelId: String, listener: RtmChannelListener): RtmChannel = RtmChannel(this, channelId, listener)

    internal fun setState(state: Int, reason: Int) = listener.onConnectionStateChanged(state, reason)

    companion object {
        // context and appId are ignored, so no appId is checked, unlike the SDK, whose
        // createInstance throws for an invalid one.
        @JvmStatic
        fun createInstance(context: Context, appId: String?, listener: RtmClientListener): RtmClient = RtmClient(listener)
    }
}

class RtmChannel internal constructor(private val client: RtmClient, val id: String, internal val listener: RtmChannelListener) {

    internal val userId: String? get() = client.userId

    fun join(callback: ResultCallback<Void>?) {
        val user = client.userId ?: return callback?.onFailure(ErrorInfo(101, "not logged in")) ?: Unit
        // A second join of the same channel is not refused here: the channel is added to the
        // client again and its listener is registered twice in the channel's joined list, while
        // the SDK fails such a join as already joined.
        RtmStandIn.post {
            client.channels.add(this)
            RtmStandIn.join(id, user, this)
            callback?.onSuccess(null)
        }
    }

    fun leave(callback: ResultCallback<Void>?) {
        client.channels.remove(this)
        client.userId?.let { RtmStandIn.leave(id, it, this) }
        callback?.onSuccess(null)
    }

    /** Sends to the channel's other members, as the SDK does (the sender gets no copy). */
    fun sendMessage(message: RtmMessage, callback: ResultCallback<Void>?) {
        val user = client.userId ?: return callback?.onFailure(ErrorInfo(102, "not logged in")) ?: Unit
        RtmStandIn.post {
            RtmStandIn.deliver(id, user, message.text, this)
            callback?.onSuccess(null)
        }
    }

    fun getMembers(callback: ResultCallback<List<RtmChannelMember>>) {
        RtmStandIn.post { callback.onSuccess(RtmStandIn.members(id).map { RtmChannelMember(it, id) }) }
    }
}

/** The messaging service's side: every channel's members and messages, kept in this process. */
object RtmStandIn {
    class Channel {
        val members = LinkedHashSet<String>()
        val messages = ArrayList<Pair<String, String>>()
        val joined = ArrayList<RtmChannel>()
    }

    private val channels = HashMap<String, Channel>()
    internal val clients = ArrayList<RtmClient>()
    private val main = Handler(Looper.getMainLooper())

    internal fun post(block: () -> Unit) {
        main.post(block)
    }

    private fun channel(id: String) = channels.getOrPut(id) { Channel() }

    fun members(channelId: String): List<String> = channel(channelId).members.toList()

    /** The messages sent to [channelId], each as (sender's user id, text). */
    fun messages(channelId: String): List<Pair<String, String>> = channel(channelId).messages.toList()

    internal fun join(channelId: String, userId: String, from: RtmChannel?) {
        val channel = channel(channelId)
        channel.members.add(userId)
        from?.let { channel.joined.add(it) }
        channel.joined.filter { it !== from }.forEach { it.listener.onMemberJoined(RtmChannelMember(userId, channelId)) }
        channel.joined.forEach { it.listener.onMemberCountUpdated(channel.members.size) }
    }

    internal fun leave(channelId: String, userId: String, from: RtmChannel?) {
        val channel = channel(channelId)
        channel.members.remove(userId)
        channel.joined.remove(from)
        channel.joined.forEach {
            it.listener.onMemberLeft(RtmChannelMember(userId, channelId))
            it.listener.onMemberCountUpdated(channel.members.size)
        }
    }

    internal fun deliver(channelId: String, userId: String, text: String, from: RtmChannel?) {
        val channel = channel(channelId)
        channel.messages.add(Pair(userId, text))
        channel.joined.filter { it !== from }.forEach { it.listener.onMessageReceived(RtmMessage(text), RtmChannelMember(userId, channelId)) }
    }

    /** Far side: another member joins [channelId]. */
    fun addMember(channelId: String, userId: String) = join(channelId, userId, null)

    /** Far side: a member who is not in this app sends [text] to [channelId]. */
    fun send(channelId: String, userId: String, text: String) = deliver(channelId, userId, text, null)

    /** Far side: the service drops every logged-in client (their state becomes ABORTED). */
    fun abortConnections() = clients.toList().forEach {
        it.channels.toList().forEach { channel -> channel.leave(null) }
        clients.remove(it)
        it.userId = null
        it.setState(RtmStatusCode.ConnectionState.CONNECTION_STATE_ABORTED, RtmStatusCode.ConnectionChangeReason.CONNECTION_CHANGE_REASON_INTERRUPTED)
    }

    fun reset() {
        channels.clear(); clients.clear()
    }
}
