// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): the EGL context its
// video renderers share, made on first use.
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    val context: EglBase.Context by lazy { EglBase.create().eglBaseContext }
}
