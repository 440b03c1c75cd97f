// Stand-in for the engine's Android layer (rs.lib): holds the app context that file tasks read
// assets through.
package rs.lib.android

import android.content.Context

class RsAndroidNative(val context: Context) {
    companion object {
        lateinit var instance: RsAndroidNative
    }
}
