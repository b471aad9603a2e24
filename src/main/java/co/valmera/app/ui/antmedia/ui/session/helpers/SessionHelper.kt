/*
 * Holds one live session's state in a single process-wide instance. The screen and its panels add
 * and remove participants, append chat messages and record stream flags here. LiveData counts tell
 * observers how many participants and unread messages there are. The nested EventBus fans each
 * event out to Rx subscribers and to coroutine channels. Reset clears the data between sessions,
 * and release also replaces the bus.
 */
package co.valmera.app.ui.antmedia.ui.session.helpers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.ui.live.events.LiveEvent
import co.valmera.app.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import live.hms.video.sdk.models.HMSPeer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The live session's shared state: its event bus, the participants, the chat and the stream
 * flags that the session screen and its panels read.
 */
class SessionHelper private constructor() {

    /** The session's own event bus; a channel gets the events sent after it is opened. */
    class EventBus {
        /**
         * A PublishSubject replays nothing: a subscriber sees only the events sent after it
         * subscribed.
         */
        private val bus = PublishSubject.create<LiveEvent>()
        private val channels = ArrayList<Channel<LiveEvent>>()

        fun send(event: LiveEvent) {
            bus.onNext(event)
            // The channels are unbounded, so trySend does not fail for lack of room; a channel
            // nobody reads keeps growing.
            channels.forEach { it.trySend(event) }
        }

        fun toObservable(): Observable<LiveEvent> = bus

        /**
         * A channel stays in the list until close, even after its reader is gone.
         */
        fun toChannel(): ReceiveChannel<LiveEvent> = Channel<LiveEvent>(Channel.UNLIMITED).also { channels.add(it) }

        fun close() {
            // Only the channels end here. Release then swaps in a new EventBus, so holders of the
            // old observable or bus receive nothing more and must call getEventBus again.
            channels.forEach { it.close() }
            channels.clear()
        }
    }

    private var eventBus = EventBus()
    private val participants = ArrayList<RoomParticipants>()
    private val liveParticipants = ArrayList<RoomParticipants>()
    private val messages = ArrayList<Messages>()
    private val chatDisabled = AtomicBoolean(false)
    private val participantCount = MutableLiveData(0)
    val chatCount = MutableLiveData(0)
    private var tutorPresent = false
    private var connected = false
    private var publishing = false
    private var playing = false
    private var videoOn = true
    private var localStreamId = ""

    fun getEventBus() = eventBus

    fun getChatDisabled() = chatDisabled

    /**
     * Returns the live list itself, not a copy; RoomFragment walks it while building its rows.
     */
    fun getParticipants(): MutableList<RoomParticipants> = participants

    /** A copy: a reader may remove participants while it walks the list (a rejoining peer). */
    fun getLiveSessionParticipants(): List<RoomParticipants> = liveParticipants.toList()

    fun getMessages(): List<Messages> = messages

    fun getParticipantCount(): LiveData<Int> = participantCount

    fun getLocalStreamId() = localStreamId

    fun isConnected() = connected

    fun isVideoOn() = videoOn

    fun addMessage(message: Messages) {
        messages.add(message)
        // Counts up from the last value the main thread has delivered; postValue sets the new
        // value later, on the main thread.
        chatCount.postValue((chatCount.value ?: 0) + 1)
    }

    fun onChatOpened() = chatCount.postValue(0)

    /** The open chat panel has the new lines: nothing is left unread. */
    fun notifyCountChanged() = onChatOpened()

    fun notifyParticipantsChanged() = participantCount.postValue(participants.size)

    fun updateParticipantCount(count: Int) = participantCount.postValue(count)

    /** A queued leave event (PEER_LEFT): the peer leaves the participants and their count. */
    fun addEvent(event: Events) = removeParticipant(event)

    fun addParticipant(joinSession: JoinSession, peer: HMSPeer) {
        // A peer already present under the same peer ID is removed from both lists first, so a
        // rejoin leaves a single entry; the same new object is then added to both lists.
        liveParticipants.removeAll { it.hmsPeer?.peerID == joinSession.peerId }
        liveParticipants.add(RoomParticipants(joinSession.name, joinSession.peerId, android.R.drawable.sym_contact_card, false, false, 0,
            if (joinSession.isTutor) 0 else 1, joinSession.customerUserId, joinSession.cid, false, peer, null).apply {
            uniqueID = joinSession.peerId
            hmsUniqueID = joinSession.customerUserId
        })
        participants.removeAll { it.hmsPeer?.peerID == joinSession.peerId }
        participants.add(liveParticipants.last())
        participantCount.postValue(participants.size)
        // Only the local peer sets the stream id; a remote join keeps the old one.
        localStreamId = if (peer.isLocal) peer.peerID else localStreamId
    }

    fun removeParticipant(event: Events) {
        // A peer is removed if either its uniqueID, which addParticipant sets to the peer ID, or
        // its connectionID matches the event.
        liveParticipants.removeAll { it.uniqueID == event.uniqueID || it.connectionID == event.connectionID }
        participants.removeAll { it.uniqueID == event.uniqueID || it.connectionID == event.connectionID }
        participantCount.postValue(participants.size)
    }

    /** Whether a peer's customer id is the signed-in user's stored tutor id. */
    fun isTutorId(customerUserId: String?) = customerUserId == ValmeraApplication.instance.appComponent.dataManager().getTutorId().toString()

    fun isTutorPresent() = tutorPresent

    fun setTutorPresent(present: Boolean) {
        tutorPresent = present
    }

    /**
     * Nothing is sent: the status is only stored and logged.
     */
    fun sendVideoStatus(on: Boolean, code: Int, message: String) = updateVideoStatus(on, code, message)

    fun updateVideoStatus(on: Boolean, code: Int, message: String) {
        videoOn = on
        Logger.d(TAG, "video status: $on ($code) $message")
    }

    fun updateStreamState(publishing: Boolean, code: Int, message: String) {
        this.publishing = publishing
        Logger.d(TAG, "stream state: $publishing ($code) $message")
    }

    fun logPublishEvent(started: Boolean, code: Int, streamId: String) {
        publishing = started
        Logger.d(TAG, "publish: $started ($code) $streamId")
    }

    fun reconnect() {
        connected = true
    }

    fun onNetworkReconnected() = reconnect()

    fun stopPublishing() {
        publishing = false
    }

    fun stopPlaying() {
        playing = false
    }

    /** Clears the participants, chat and flags of the last session. */
    fun reset() {
        // The event bus, localStreamId and videoOn survive a reset.
        participants.clear(); liveParticipants.clear(); messages.clear()
        chatDisabled.set(false); tutorPresent = false; connected = false; publishing = false; playing = false
        participantCount.postValue(0); chatCount.postValue(0)
    }

    /** Ends the session's bus and state; the next session starts afresh. */
    fun release() {
        reset()
        eventBus.close()
        eventBus = EventBus()
    }

    companion object {
        private const val TAG = "SessionHelper"
        private var instance: SessionHelper? = null

        /**
         * Created on the first call and kept for the life of the process; release clears its state
         * rather than dropping the instance.
         */
        @JvmStatic
        fun getInstance(): SessionHelper = instance ?: SessionHelper().also { instance = it }
    }
}
