package app.landscape

import android.content.Context

/** Where landscapes are stored. */
class LandscapeStorage(val context: Context)
