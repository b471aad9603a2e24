package co.valmera.app.ui.live.events

import co.valmera.app.ui.live.LiveSessionManager

/** Events of a live session, posted on SessionHelper's bus and read by the live screens. */
abstract class LiveEvent

class ClassStartedEvent(val streamId: String, val serverUrl: String) : LiveEvent()
class FragmentChangeEvent(val fragmentName: Int, val fragmentData: Int, val fragmentTag: Int) : LiveEvent()
class StudentCallStartedEvent : LiveEvent()
class StudentCallEndedEvent : LiveEvent()

/** The stream settings the server hands out for a session. */
class SessionConfiguration(val streamKey: String, val serverUrl: String, val bitrate: Int, val sessionToken: String)
class SessionConfigurationEvent(val configuration: SessionConfiguration) : LiveEvent()
class StartSessionEvent : LiveEvent()
class TutorVideoEnabledEvent : LiveEvent()
class TutorVideoDisabledEvent : LiveEvent()
class TutorAudioEnabledEvent : LiveEvent()
class TutorAudioDisabledEvent : LiveEvent()
class TutorDisconnectedEvent : LiveEvent()
class TutorEndedSessionEvent : LiveEvent()
class RaiseHandAcceptedEvent : LiveEvent()
class RaiseHandRejectedEvent : LiveEvent()
class RaiseHandEndedEvent : LiveEvent()
class LogTimerEvent(val time: String) : LiveEvent()
class PollCreatedEvent(val sPollData: String) : LiveEvent()
class PollEndedWithResultEvent(val sPollResult: String) : LiveEvent()
class ChatEnabledEvent : LiveEvent()
class ChatDisabledEvent : LiveEvent()

/** The live chat's connection state changed (DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ABORTED). */
class ConnectionStateEvent(val state: String?) : LiveEvent()
class ParticipantCountEvent(val count: Int) : LiveEvent()
class SessionEndedEvent(val reason: String?) : LiveEvent()
class ChatMessageEvent(val message: LiveSessionManager.ChatMessage) : LiveEvent()
