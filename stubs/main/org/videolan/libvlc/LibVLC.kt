// LibVLC 的替身（stand-in for org.videolan.libvlc, not the real library）：不加载本地库
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, options: ArrayList<String>) {
    /**
     * This stub's release() does nothing, while the real LibVLC frees its native instance.
     */
    fun release() {}
}
