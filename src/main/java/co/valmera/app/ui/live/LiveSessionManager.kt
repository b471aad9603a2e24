/*
 * Keeps one process-wide real-time messaging session for the live class chat. login creates the
 * client on first use and logs in; on success it joins the channel and then loads the member list.
 * Connection states, member counts and chat lines are posted as events on eventBus. Members and
 * messages are kept in lists, so a screen can read the past lines and then subscribe for new ones.
 * Every SDK failure goes to ErrorLogger through Callback.
 */
package co.valmera.app.ui.live

import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.live.events.ChatMessageEvent
import co.valmera.app.ui.live.events.ConnectionStateEvent
import co.valmera.app.ui.live.events.LiveEvent
import co.valmera.app.ui.live.events.ParticipantCountEvent
import co.valmera.app.utils.ErrorLogger
import com.google.gson.Gson
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import io.agora.rtm.RtmStatusCode
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The live class's chat over real-time messaging: the login, the class's channel, its members and
 * messages, and the connection state, told on its event bus.
 */
class LiveSessionManager private constructor() {

    /** A chat line; sent over the channel as JSON. */
    class ChatMessage(val userId: String? = null, val name: String? = null, val message: String? = null)

    /**
     * A PublishSubject only passes on events sent after subscribing, so screens read getMessages
     * for the lines that came earlier.
     */
    class EventBus {
        private val bus = PublishSubject.create<LiveEvent>()

        fun send(event: LiveEvent) = bus.onNext(event)

        fun toObservable(): Observable<LiveEvent> = bus
    }

    /** The settings page's view of the chat: the channel it applies to. */
    class ChatSettings(val channelName: String?)

    private val eventBus = EventBus()
    private var client: RtmClient? = null
    private var channel: RtmChannel? = null
    /**
     * Starts as "DISCONNECTED", the same name stateName gives any unlisted code.
     */
    private var connectionState: String? = "DISCONNECTED"
    private var userId = 0
    /**
     * Member user ids: replaced by the full list after joining, then changed by joins and leaves.
     */
    private val members = ArrayList<String>()
    private val messages = ArrayList<ChatMessage>()
    /**
     * Starts true, so writing is allowed until a false value is posted; MessageFragment observes
     * it.
     */
    val isChatAllowed = MutableLiveData(true)

    fun getEventBus() = eventBus

    fun getConnectionState(): String? = connectionState

    /** The channel's members, this user included; 1 before the members are known. */
    fun getRoomCount(): Int = members.size.coerceAtLeast(1)

    fun getMembers(): List<String> = members

    fun getMessages(): List<ChatMessage> = messages

    fun getUserId(): Int = userId

    fun getChatSettings() = ChatSettings(channel?.id)

    fun login(token: String?, userId: Int, channelName: String, isReconnect: Boolean) {
        this.userId = userId
        // A reconnect keeps the chat history; a fresh login starts with no lines.
        if (!isReconnect) messages.clear()
        // The client is built only on the first login and reused afterwards. Its listener turns
        // state codes into names, stores them and posts them.
        val rtm = client ?: RtmClient.createInstance(ValmeraApplication.context, null, object : RtmClientListener {
            override fun onConnectionStateChanged(state: Int, reason: Int) {
                connectionState = stateName(state)
                eventBus.send(ConnectionStateEvent(connectionState))
            }
        }).also { client = it }
        // The user id is sent as its decimal string, and the channel is joined only after login
        // succeeds.
        rtm.login(token, userId.toString(), object : Callback<Void>() {
            override fun onSuccess(responseInfo: Void?) = joinChannel(rtm, channelName)
        })
    }

    fun logout() {
        // With channel null, sendMessage does nothing until login joins a channel again.
        channel = null
        members.clear()
        client?.logout(null)
    }

    /** Sends [text] to the class; the line is listed at once (the channel sends no copy back). */
    fun sendMessage(text: String, name: String?) {
        // Gson writes the userId, name and message fields, and onMessageReceived reads the same
        // shape back.
        val line = ChatMessage(userId.toString(), name, text)
        channel?.sendMessage(RtmMessage(Gson().toJson(line)), object : Callback<Void>() {
            // The line is listed only once the SDK reports it sent; a failed send is logged and
            // never shown.
            override fun onSuccess(responseInfo: Void?) = addMessage(line)
        })
    }

    private fun addMessage(line: ChatMessage) {
        messages.add(line)
        eventBus.send(ChatMessageEvent(line))
    }

    private fun joinChannel(rtm: RtmClient, channelName: String) {
        val joined = rtm.createChannel(channelName, object : RtmChannelListener {
            override fun onMemberCountUpdated(memberCount: Int) = eventBus.send(ParticipantCountEvent(memberCount))

            override fun onMessageReceived(message: RtmMessage, fromMember: RtmChannelMember) {
                // Text that is not this JSON shape is still shown, with the sender's id used as
                // both userId and name.
                val line = try {
                    Gson().fromJson(message.text, ChatMessage::class.java)
                } catch (e: Exception) {
                    ChatMessage(fromMember.userId, fromMember.userId, message.text)
                }
                addMessage(line)
            }

            override fun onMemberJoined(member: RtmChannelMember) {
                members.add(member.userId)
            }

            override fun onMemberLeft(member: RtmChannelMember) {
                members.remove(member.userId)
            }
        })
        // Set before the join finishes, so getChatSettings already names the channel.
        channel = joined
        joined.join(object : Callback<Void>() {
            override fun onSuccess(responseInfo: Void?) = joined.getMembers(object : Callback<List<RtmChannelMember>>() {
                override fun onSuccess(responseInfo: List<RtmChannelMember>?) {
                    // The fetched list replaces any joins heard earlier, and its size is posted as
                    // the count.
                    members.clear()
                    responseInfo?.forEach { members.add(it.userId) }
                    eventBus.send(ParticipantCountEvent(members.size))
                }
            })
        })
    }

    /**
     * Each SDK call gives only onSuccess; this base class sends every failure to ErrorLogger as an
     * Exception.
     */
    private abstract class Callback<T> : ResultCallback<T> {
        override fun onFailure(errorInfo: ErrorInfo) = ErrorLogger.logException(Exception(errorInfo.errorDescription))
    }

    companion object {
        private var instance: LiveSessionManager? = null

        @JvmStatic
        fun getInstance(): LiveSessionManager = instance ?: LiveSessionManager().also { instance = it }

        /**
         * Any code not listed, including the SDK's disconnected state, is named "DISCONNECTED".
         */
        private fun stateName(state: Int) = when (state) {
            RtmStatusCode.ConnectionState.CONNECTION_STATE_CONNECTING -> "CONNECTING"
            RtmStatusCode.ConnectionState.CONNECTION_STATE_CONNECTED -> "CONNECTED"
            RtmStatusCode.ConnectionState.CONNECTION_STATE_RECONNECTING -> "RECONNECTING"
            RtmStatusCode.ConnectionState.CONNECTION_STATE_ABORTED -> "ABORTED"
            else -> "DISCONNECTED"
        }
    }
}
