package core

import android.content.Context

/** The Android context that services such as the ad SDK are created with. */
class AppContext(val context: Context)
