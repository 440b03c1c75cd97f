/*
 * Checks loading, sharing and playing of Spine skeletons through SkeletonLoadTask and
 * SpineDisplayObject. Loads with the same zip and key share one pending load and one texture until
 * the skeleton is disposed. A failed load cancels every task waiting on it, and a later load tries
 * again. Running the main looper completes pending loads. Native state is read through the
 * skeleton binding found by the object's private handle.
 */
package app.spine

import android.os.Looper
import app.MainActivity
import app.SurfaceDriver
import core.NativeLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.actor.Actor

@RunWith(RobolectricTestRunner::class)
class SpineTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val driver = SurfaceDriver(activity)
    private val renderer = activity.renderer

    /**
     * The key "old_man" is fixed; the zip defaults to the old man's archive, and the task starts
     * as soon as it is built.
     */
    private fun load(vararg skels: String, zip: String = "landscape/village2/oldman.zip") =
        SkeletonLoadTask(renderer, zip, "old_man", arrayOf(*skels)).apply { start() }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The private skeletonHandle is read by reflection and looked up in the native bindings; after
     * dispose the lookup gives null.
     */
    private fun native(spine: SpineDisplayObject) = NativeLibrary.getSkeletonApi().getBindings().instance(
        SpineDisplayObject::class.java.getDeclaredField("skeletonHandle").apply { isAccessible = true }.getInt(spine)
    )

    @Test
    fun loadsFromTheZipAndSharesOneLoadPerKeyUntilDisposed() {
        val first = load("fisherman.skel")
        val second = load("fisherman.skel")
        // The second load waits on the first, so it is not finished until the looper runs.
        assertFalse(second.isFinished)
        idle()
        assertTrue(first.isSuccess && second.isSuccess)
        val skeleton = first.skeleton!!
        assertNotSame(skeleton, second.skeleton)
        // Each task gets its own display object, but both share one texture with a real GL id.
        assertSame(skeleton.texture, second.skeleton!!.texture)
        assertTrue(skeleton.texture!!.getTextureId() > 0)

        val third = load("fisherman.skel")
        // While the first load is cached, a third load succeeds at once, without idle().
        assertTrue(third.isSuccess)
        assertNotNull(third.skeleton)

        skeleton.dispose()
        assertFalse(SkeletonLoadTask.getCache().values.any { it.skeleton === skeleton })
        assertNull(native(skeleton))
        // With the cache entry gone there is nothing to reuse, and before idle() the new load has
        // no skeleton.
        assertNull(load("fisherman.skel").skeleton)
    }

    @Test
    fun aFailedLoadCancelsWithoutASkeletonAndALaterLoadTriesAgain() {
        val task = load("missing.skel")
        val waiting = load("missing.skel")
        idle()
        // The task waiting on the failed load is cancelled with it, and neither has a skeleton.
        assertTrue(task.isCancelled && waiting.isCancelled)
        assertNull(task.skeleton)

        load("man.skel").cancel()
        // Cancelling one load does not block the key; the next load succeeds after idle().
        assertNotNull(load("man.skel").also { idle() }.skeleton)
        // The same skel name in another zip is not served from the old man's load, and there it
        // fails.
        assertTrue(load("man.skel", zip = "landscape/village2/dog.zip").also { idle() }.isCancelled)
    }

    @Test
    fun playsSetsAddsAndEmptiesTracks() {
        val spine = load("man.skel").also { idle() }.skeleton!!
        spine.playAnimation(0, "walk", true, false)
        // The last boolean set leaves walk current, so jump waits behind it; timeScale 2 is passed
        // only to jump.
        val jump = spine.playAnimation(0, "jump", false, true, timeScale = 2f)
        assertEquals("walk", spine.animationState.getCurrent(0)!!.getAnimationName())
        spine.advanceTime(2.5f)
        assertEquals("jump", spine.animationState.getCurrent(0)!!.getAnimationName())
        // After 2.5 s jump has taken over with a track time of 1, within 1e-4; 0.6 s more
        // completes it.
        assertEquals(1f, jump.getTrackTime(), 1e-4f)
        spine.advanceTime(0.6f)
        assertTrue(jump.isComplete())

        spine.setTrackEmpty(0, false, 0f)
        spine.advanceTime(0.1f)
        // Emptying track 0 and advancing 0.1 s leaves no current entry.
        assertNull(spine.animationState.getCurrent(0))
    }

    @Test
    fun alphaIsClampedIntoTheColourTransformAndReloadKeepsTheSkin() {
        val spine = load("man.skel").also { idle() }.skeleton!!
        spine.color = 0xFF0000
        // Alpha is clamped into 0..1: 1.5 reads back as 1, and -0.2 below gives 0.
        spine.alpha = 1.5f
        assertEquals(1f, spine.alpha)
        // The fourth multiply component of the native colour transform carries the alpha.
        assertEquals(1f, native(spine)!!.multiply[3])
        spine.alpha = -0.2f
        assertEquals(0f, native(spine)!!.multiply[3])

        spine.skeleton.setSkin("naked_gray")
        val old = spine.skeleton
        spine.reloadSkeleton("fisherman")
        assertNotSame(old, spine.skeleton)
        // Reloading as fisherman makes a new skeleton object that keeps the naked_gray skin.
        assertEquals("naked_gray", spine.skeleton.getSkin())
        assertEquals("", load("door.skel").also { idle() }.skeleton!!.skeleton.getSkin())
    }

    @Test
    fun aPlayingSkeletonAdvancesByTheTickerAndDrawsOnlyWithATexture() {
        driver.run(1008)
        val door = (driver.find("door") as Actor).content as SpineDisplayObject
        // About 1,008 ms of frames put the door's track time at 1.008 s, within 0.02.
        assertEquals(1.008f, door.animationState.getCurrent(0)!!.getTrackTime(), 0.02f)
        val draws = native(door)!!.drawCount
        assertTrue(draws > 0)
        door.texture = null
        driver.run(160)
        // With its texture cleared, the door is not drawn, so the native draw count stays the same
        // over 160 ms.
        assertEquals(draws, native(door)!!.drawCount)
    }
}
