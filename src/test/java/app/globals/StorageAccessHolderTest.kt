/*
 * Checks that StorageAccessHolder can be enabled only while DebugConfig.isDebug is true, and that
 * disabling is allowed either way. isEnabled must read false once the debug flag is cleared, even
 * after a successful enable.
 */
package app.globals

import core.DebugConfig
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageAccessHolderTest {
    /**
     * The holder's state outlives each test, so debug is switched on just long enough to disable
     * it, then set back to false.
     */
    @After
    fun tearDown() {
        DebugConfig.isDebug = true
        StorageAccessHolder.setEnabled(false)
        DebugConfig.isDebug = false
    }

    @Test
    fun enablingWorksOnlyInDebugBuilds() {
        DebugConfig.isDebug = false
        assertThrows(IllegalStateException::class.java) { StorageAccessHolder.setEnabled(true) }
        StorageAccessHolder.setEnabled(false)

        DebugConfig.isDebug = true
        StorageAccessHolder.setEnabled(true)
        assertTrue(StorageAccessHolder.isEnabled())

        DebugConfig.isDebug = false
        assertFalse(StorageAccessHolder.isEnabled())
    }
}
