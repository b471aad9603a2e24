// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): its update kinds.
package live.hms.video.sdk.models.enums

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, ROLE_CHANGED, METADATA_CHANGED, NAME_CHANGED }
enum class HMSRoomUpdate { HLS_STREAMING_STATE_UPDATED, ROOM_PEER_COUNT_UPDATED }
enum class HMSTrackUpdate { TRACK_ADDED, TRACK_REMOVED, TRACK_MUTED, TRACK_UNMUTED }
