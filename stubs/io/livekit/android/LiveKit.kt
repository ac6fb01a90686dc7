// Stand-in for LiveKit's client and media server, a device-and-server host that can't run here
// (WebRTC's native library is Android-only). Nothing is heard or rendered.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** A fresh, unconnected room. */
    fun create(appContext: Context): Room = Room()
}
