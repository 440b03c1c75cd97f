/*
 * Holds the shared storage backend, adapter and access objects, plus a flag that can only be on in
 * debug builds.
 */
package app.globals

import app.build.BuildInfo
import app.storage.DefaultStorageAdapter
import app.storage.DefaultStorageBackend
import app.storage.StorageAdapter
import app.storage.StorageBackend
import app.storage.access.StorageAccess

object StorageAccessHolder {
    @JvmField
    var storageBackend: StorageBackend = DefaultStorageBackend()

    @JvmField
    var storageAdapter: StorageAdapter = DefaultStorageAdapter()

    /**
     * Must be set by client.
     */
    lateinit var storageAccess: StorageAccess

    private var enabled = false

    /**
     * Reads false in non-debug builds even if the flag was set.
     */
    @JvmStatic
    fun isEnabled(): Boolean = BuildInfo.isDebug() && enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        // Enabling outside a debug build throws IllegalStateException, while disabling is always
        // allowed.
        check(!value || BuildInfo.isDebug())

        enabled = value
    }
}
