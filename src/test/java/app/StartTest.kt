/*
 * Starts the main activity under Robolectric, drives its GL surface for a simulated second and
 * checks the whole lifecycle in one test. The three village actors must each have a track-0
 * animation and both ad owners must be loaded. Pausing must freeze the dog in place. Stopping and
 * destroying the activity must dispose the stage and empty the resource registry.
 */
package app

import app.spine.SpineDisplayObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsTheVillageRunsItAndDisposesIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val driver = SurfaceDriver(activity)
        driver.run(1000)

        // The list keeps this order, so actors[2] is the dog; each actor's content is cast to
        // SpineDisplayObject to read its animation state.
        val actors = listOf("oldman", "door", "dog").map { driver.find(it) as Actor }
        for (actor in actors) assertNotNull((actor.content as SpineDisplayObject).animationState.getCurrent(0))
        assertTrue(activity.splashAdOwner.isLoaded)
        assertTrue(activity.rewardedVideoOwner.isLoaded)

        // After pause, 500 ms more of frames must leave the dog's worldX exactly as it was.
        controller.pause()
        val x = actors[2].worldX
        driver.run(500)
        assertEquals(x, actors[2].worldX)

        controller.stop().destroy()
        assertTrue(activity.renderer.getStage().isDisposed)
        assertFalse(activity.renderer.getResourceRegistry().hasResources())
    }
}
