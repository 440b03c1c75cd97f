package app.storage.access

import android.content.Context

/** The app's access to its storage folders. */
class StorageAccess(val context: Context)
