// LibVLC MediaPlayer 的替身（stand-in, not the real library）：不解码视频，按真实播放器的次序在主线程发出事件
package org.videolan.libvlc

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView

class MediaPlayer(libVLC: LibVLC) {
    interface EventListener {
        fun onEvent(event: Event)
    }

    class Event(@JvmField val type: Int) {
        companion object {
            const val Opening = 0x102
            const val Playing = 0x104
            const val Stopped = 0x106
            const val EncounteredError = 0x10a
            const val TimeChanged = 0x10b
        }
    }

    class VLCVout {
        fun setVideoView(view: SurfaceView?) {}
        fun setWindowSize(width: Int, height: Int) {}
        fun attachViews() {}
    }

    val vlcVout = VLCVout()
    var scale = 0f
    var aspectRatio: String? = null
    private var listener: EventListener? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    /**
     * Ignores the uri and only posts Opening, Playing and TimeChanged, whereas the real player
     * opens and decodes the media and can report EncounteredError.
     */
    fun play(uri: Uri) {
        post(Event.Opening)
        post(Event.Playing)
        post(Event.TimeChanged)
    }

    fun stop() = post(Event.Stopped)

    fun detachViews() {}

    fun release() {
        handler.removeCallbacksAndMessages(null)
        listener = null
    }

    private fun post(type: Int) {
        handler.post { listener?.onEvent(Event(type)) }
    }
}
