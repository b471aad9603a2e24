// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): a role.
package live.hms.video.sdk.models.role

class HMSRole(val name: String)
