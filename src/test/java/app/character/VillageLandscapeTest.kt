/*
 * Checks what attaching the village landscape builds and how it reacts to input. The tests look at
 * the old man's skin and script, the door's clip, the dog's script and the order of the buttons.
 * They then check that disposal follows the activity's lifecycle, that taps cycle skins and start
 * scripts, and that a failed old man load leaves the buttons idle. Most tests share one activity
 * run for 500 ms; the failed-load and ball tests build their own.
 */
package app.character

import android.content.Intent
import app.MainActivity
import app.SurfaceDriver
import app.captureOutput
import app.spine.SkeletonLoadTask
import app.spine.actor.SpineActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.RsMotionEvent

@RunWith(RobolectricTestRunner::class)
class VillageLandscapeTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val driver = SurfaceDriver(controller.get()).apply { run(500) }
    private val oldman = driver.find("oldman") as SpineActor
    private val dog = driver.find("dog") as SpineActor
    /**
     * The landscape part is reached through the stage's first child, which is cast to
     * LandscapeView.
     */
    private val part = controller.get().renderer.getStage().children.first().let { view ->
        ((view as yo.lib.mp.gl.landscape.core.LandscapeView).landscape.parts.single() as VillageLandscape)
    }

    @Test
    fun attachBuildsTheOldManTheDoorAndTheDogWithTheirScripts() {
        assertEquals("holiday", oldman.spine.skeleton.getSkin())
        assertTrue(oldman.script is FitnessScript)
        assertTrue(dog.script is CreatureScriptActor)
        assertEquals("idle", (driver.find("door") as SpineActor).spine.animationState.getCurrent(0)!!.getAnimationName())
        // Children of the "buttons" container are compared by name and in order.
        assertEquals(listOf("house", "fish", "dog", "workout", "yoga"), part.container.getChildByName("buttons").let {
            (it as rs.lib.mp.pixi.DisplayObjectContainer).children.map { button -> button.name }
        })
        // Without the ball extra in the intent there is no ball actor.
        assertNull(driver.find("ball"))

        // Pausing, stopping and destroying the activity must dispose the landscape container and
        // the old man's script.
        controller.pause().stop().destroy()
        assertTrue(part.container.isDisposed)
        assertTrue(oldman.script!!.isDisposed)
    }

    @Test
    fun eachTapOnTheOldManCyclesHisSkin() {
        oldman.worldX = 250f
        oldman.worldZ = 380f
        // He is moved to a fixed spot and one frame is drawn before the taps start.
        driver.run(16)
        val skins = (1..6).map {
            driver.tap("oldman")
            oldman.spine.skeleton.getSkin()
        }
        // The sixth tap gives the same skin as the first, so the cycle has five skins.
        assertEquals(listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "holiday"), skins)
    }

    @Test
    fun buttonsStartTheirScriptsOnTheUpEventOnly() {
        val before = oldman.script
        val house = driver.find("house")!!
        // DOWN and MOVE events on the house button must leave the old man's script untouched.
        house.onMotion.dispatch(RsMotionEvent(RsMotionEvent.DOWN, 0f, 0f))
        house.onMotion.dispatch(RsMotionEvent(RsMotionEvent.MOVE, 0f, 0f))
        assertSame(before, oldman.script)

        driver.tap("house")
        assertTrue(oldman.script is ScriptedStrollCreature)
        driver.tap("fish")
        assertTrue(oldman.script is FishermanCreature)
        driver.tap("yoga")
        // The yoga button's script keeps its variant in a private field, read here by reflection;
        // it must be 2.
        assertEquals(2, oldman.script!!.javaClass.getDeclaredField("variant").apply { isAccessible = true }.get(oldman.script))
        driver.tap("workout")
        assertTrue(oldman.script is FitnessActor)
        val walk = dog.script
        driver.tap("dog")
        assertTrue(dog.script is CreatureScriptActor)
        // Tapping the dog button replaces his walk with a new CreatureScriptActor.
        assertNotSame(walk, dog.script)
    }

    @Test
    fun buttonsDoNothingWhenTheOldMansLoadFailed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A load for the old man's zip and key is started before the surface driver exists and
        // cancelled before any frame runs.
        val shared = SkeletonLoadTask(activity.renderer, "landscape/village2/oldman.zip", "old_man", arrayOf("man.skel", "fisherman.skel"))
        shared.start()
        val failed = SurfaceDriver(activity)
        shared.cancel()
        failed.run(500)
        // With that load cancelled there is no old man, yet tapping each of his buttons must not
        // throw.
        assertNull(failed.find("oldman"))
        for (button in listOf("house", "fish", "workout", "yoga")) failed.tap(button)
        // The dog's load is separate and still yields a SpineActor.
        assertTrue(failed.find("dog") is SpineActor)
    }

    @Test
    fun aTapOnTheDoorLogsTheTimeOfDayAndStartsNothing() {
        val before = oldman.script
        // captureOutput returns what was printed while the tap ran.
        val log = captureOutput { driver.tap("door") }
        assertTrue(log.contains("Avoid day activities in the dark: "))
        assertTrue(log.contains("TODO: launch a random Oldman script"))
        // The tap only logs, so the old man keeps the same script object.
        assertSame(before, oldman.script)
    }

    @Test
    fun theBallShowsWhenTheLandscapeEnablesIt() {
        // The ball is switched on through a boolean intent extra named "ball".
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("ball", true)).setup().get()
        val ball = SurfaceDriver(activity).apply { run(500) }.find("ball") as Actor
        assertEquals(210f, ball.worldZ)
    }
}
