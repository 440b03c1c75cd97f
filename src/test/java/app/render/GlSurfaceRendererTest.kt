/*
 * Checks the GL renderer's surface lifecycle against a Robolectric activity. The stage is built
 * once, each surface change reports a context, and a second onSurfaceCreated logs a lost context
 * without replacing the stage. Disposal must free textures, stop the thread controller and freeze
 * actors, and it throws while a resource is still registered. The debug-only bitmap dump is
 * counted from printed output. tearDown puts the shared DebugConfig and BitmapManager flags back
 * to false.
 */
package app.render

import app.MainActivity
import app.SurfaceDriver
import app.captureOutput
import bitmap.BitmapManager
import core.DebugConfig
import javax.microedition.khronos.egl.EGLConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener

@RunWith(RobolectricTestRunner::class)
class GlSurfaceRendererTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val renderer = activity.renderer

    @After
    fun tearDown() {
        DebugConfig.isDebug = false
        BitmapManager.enabled = false
    }

    @Test
    fun surfaceLifecycleBuildsOnceResetsPerSurfaceAndReportsALostContext() {
        val events = mutableListOf<String>()
        renderer.onContextDropped.add(EventListener { events.add("dropped") })
        renderer.onContextCreated.add(EventListener { events.add("created ${renderer.width}x${renderer.height}") })
        assertFalse(renderer.isStageInitialized())

        // Building the driver at 100×50 both creates the stage and sends "dropped" then "created"
        // once.
        val driver = SurfaceDriver(activity, 100, 50)
        val stage = renderer.getStage()
        assertEquals(listOf("dropped", "created 100x50"), events)
        renderer.onSurfaceChanged(driver.gl, 200, 80)
        // A size change on the same context adds no event, but the width is updated.
        assertEquals(2, events.size)
        assertEquals(200, renderer.width)

        val log = captureOutput { renderer.onSurfaceCreated(driver.gl, object : EGLConfig() {}) }
        // The error is logged rather than thrown, and the stage object survives.
        assertTrue(log.contains("IllegalStateException: glContext lost"))
        assertSame(stage, renderer.getStage())
        renderer.onSurfaceChanged(driver.gl, 300, 90)
        // After the lost context, the next size change reports a fresh context at the new size.
        assertEquals("created 300x90", events.last())

        driver.run(1000)
        val oldman = driver.find("oldman")!!
        val z = (oldman as rs.lib.mp.gl.actor.Actor).worldZ
        assertTrue(renderer.getTextureManager().textures.isNotEmpty())
        renderer.dispose()
        assertTrue(stage.isDisposed)
        assertTrue(renderer.getTextureManager().textures.isEmpty())
        assertTrue(renderer.getThreadController().isDisposed)
        driver.run(500)
        // After dispose, half a second more of frames must leave the old man's worldZ unchanged.
        assertEquals(z, oldman.worldZ)
    }

    @Test
    fun disposeWithAResourceLeftThrows() {
        SurfaceDriver(activity)
        // Adding a string to the resource registry is enough to make dispose throw
        // IllegalStateException.
        renderer.getResourceRegistry().add("leak")
        assertThrows(IllegalStateException::class.java) { renderer.dispose() }
    }

    @Test
    fun bitmapDumpIsPostedEvery200UpdatesOnlyInDebugBuilds() {
        val driver = SurfaceDriver(activity)
        BitmapManager.enabled = true
        // With debug off, 201 updates of 16 ms print no dump even though BitmapManager is enabled.
        assertFalse(captureOutput { driver.run(16 * 201) }.contains("BitmapManager..."))
        DebugConfig.isDebug = true
        // With debug on, 200 updates print exactly one dump; splitting on the marker gives one
        // more piece than there are matches.
        assertEquals(1, captureOutput { driver.run(16 * 200) }.split("BitmapManager...").size - 1)
    }
}
