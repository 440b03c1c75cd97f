/*
 * Drives the old man's scripts on a live village landscape and checks his route, his animations
 * and his state changes. runUntil advances the driver frame by frame, and each frame appends a
 * changed animation name to anims, which persists across calls in a test. Commands lets a test
 * feed CharacterBehavior a fixed command list and read its state. Positions are checked against
 * the navigator's points in the x/z plane.
 */
package app.character

import app.MainActivity
import app.SurfaceDriver
import app.spine.actor.SpineActor
import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapeView

/** Runs scripts on the village's old man; frames advance the Android clock by 16 ms. */
@RunWith(RobolectricTestRunner::class)
class OldmanScriptsTest {
    /**
     * JUnit makes a new instance per test, so every test gets its own activity, already run for
     * 500 ms.
     */
    private val driver = SurfaceDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { run(500) }
    private val oldman = driver.find("oldman") as SpineActor
    private val part = (oldman.view.landscape.parts.single() as VillageLandscape)
    private val view: LandscapeView = part.view
    private val navigator = view.landscape.navigator!!
    /**
     * Cleared only where a test clears it, so within a test it holds every change seen by all
     * runUntil calls so far.
     */
    private val anims = mutableListOf<String>()

    private fun anim() = oldman.spine.animationState.getCurrent(0)?.getAnimationName() ?: ""

    /** Frames until the condition holds, recording each new animation; false when time ran out. */
    private fun assertTrue(value: Boolean, message: () -> String) = org.junit.Assert.assertTrue(message(), value)

    /**
     * The condition is checked before each frame, so one that already holds costs no time; for
     * example, 30 seconds allows 1,875 frames, and the check after the loop catches one met on the
     * last frame.
     */
    private fun runUntil(maxSeconds: Int, condition: () -> Boolean): Boolean {
        repeat(maxSeconds * 1000 / 16) {
            if (condition()) return true
            driver.run(16)
            if (anims.lastOrNull() != anim()) anims.add(anim())
        }
        return condition()
    }

    /**
     * The default distance is 20 units; the walk test passes 10 for a tighter arrival check.
     */
    private fun near(id: Int, distance: Float = 20f) =
        (navigator.findPoint(id)!!.position - Vector2(oldman.worldX, oldman.worldZ)).length() < distance

    /** Commands given by the test, queued once. */
    private inner class Commands(vararg commands: Pair<Int, Int>) : CharacterBehavior(oldman, view, part.container) {
        /**
         * The list is handed over on the first fill and then replaced by an empty one, so later
         * fills add nothing; fills counts every call.
         */
        private var pending = commands.toList()
        var fills = 0
        /**
         * Exposes the behavior's state so the test can compare it with the STATE_ constants.
         */
        val currentState get() = state

        override fun doStart() {
            // walk/walk is set before super.doStart(), so a rotation at the start has an animation
            // to replace.
            playAnimation("walk/walk")
            super.doStart()
        }

        override fun fillCommandQueue() {
            fills++
            commandQueue.addAll(pending)
            pending = emptyList()
        }
    }

    @Test
    fun randomActivitiesWaitTheirDurationAndChainForever() {
        val script = FitnessScript(oldman, view, part.container)
        oldman.runScript(script)
        val first = script.subScript!!
        val door = Vector2(oldman.worldX, oldman.worldZ)
        // Just under 20 s of frames must leave him at the x where he started.
        driver.run(19_900)
        assertEquals(door.x, oldman.worldX)
        // Up to 200 s more for the first activity to be replaced; the FitnessScript itself must
        // keep running with a started successor.
        assertTrue(runUntil(200) { script.subScript !== first })
        assertTrue(first.isFinished)
        assertFalse(script.isFinished)
        assertTrue(script.subScript!!.isStarted)
    }

    @Test
    fun strollLeavesHomeWalksTheRouteAndComesBack() {
        oldman.runScript(ScriptedStrollCreature(oldman, view, part.container))
        // Skin and alpha change as soon as runScript starts the stroll, before any frame runs.
        assertEquals("man", oldman.spine.skeleton.getSkin())
        assertEquals(0f, oldman.spine.alpha)
        val visits = mutableListOf<Int>()
        assertTrue(runUntil(400) {
            listOf(9, 12, 14, 15, 10, 11, 13, 20, 3).firstOrNull { near(it) }?.let { if (visits.lastOrNull() != it) visits.add(it) }
            // Running stops once home_out has been recorded twice.
            anims.count { it == "home_out" } == 2
        })
        // Points visited off the route are allowed; next moves on only when the expected point
        // turns up. For example, visits 9, 5, 12 move next from 9 to 12 and then to 14.
        val route = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3).iterator()
        var next = route.next()
        // The hasNext guard keeps next at 3 once the route's last point is expected.
        for (visit in visits) if (visit == next && route.hasNext()) next = route.next()
        assertTrue(visits.toString(), next == 3 && visits.last() == 3)
        // home_in must come between his first and his last home_out.
        assertTrue(anims.indexOf("home_in") in anims.indexOf("home_out")..anims.lastIndexOf("home_out"))
    }

    @Test
    fun fitnessVariantsPlayTheirRoutinesThenGoHomeAndEnd() {
        // Collected across all three variants, so the maximum can come from whichever variant
        // moonwalks.
        val moonwalkX = mutableListOf<Float>()
        for (variant in 0..2) {
            // anims is cleared for each variant, so last() and the set of routines belong to that
            // variant alone.
            anims.clear()
            val script = FitnessActor(oldman, view, part.container, variant)
            oldman.runScript(script)
            assertTrue(runUntil(300) {
                if (anim() == "fitnes/moon_walk") moonwalkX.add(oldman.worldX)
                script.isFinished
            }) { anims.toString() + " " + oldman.worldX + "," + oldman.worldZ }
            assertEquals("home_in", anims.last())
            val routines = anims.filter { it.startsWith("fitnes/") }.toSet()
            when (variant) {
                0 -> assertEquals(3, routines.size)
                1 -> assertTrue(routines.containsAll(listOf("fitnes/press_anmation", "fitnes/slopes", "fitnes/wheel", "fitnes/sit_up1")))
                2 -> assertTrue(routines.any { it.startsWith("fitnes/lotos") || it.startsWith("fitnes/workout_plank") })
            }
        }
        val point9 = navigator.findPoint(9)!!.position.x
        // The farthest moonwalk x must be 70 units past point 9, within 1.
        assertEquals(point9 + 70f, moonwalkX.max(), 1f)
    }

    @Test
    fun miniScenesWalkOutOrPlayAtTheDoor() {
        val walking = MiniSceneCreature(oldman, view, part.container, 0)
        oldman.runScript(walking)
        var reached = false
        assertTrue(runUntil(300) {
            // && binds tighter than ||, so reached latches once he is at point 12, 5 or 21 while
            // forgot_something plays.
            reached = reached || listOf(12, 5, 21).any { near(it) } && anim() == "mini_scene/forgot_something"
            walking.isFinished
        })
        assertTrue(reached)
        assertEquals("home_in", anims.last())

        val door = driver.find("door") as SpineActor
        val atDoor = MiniSceneCreature(oldman, view, part.container, 5)
        oldman.runScript(atDoor)
        // Variant 5 plays at the door, and the door actor is expected to play its own clip at the
        // same time.
        assertTrue(runUntil(10) { anim() == "mini_scene/shake_ones_fist" })
        assertEquals("shake one's fist", door.spine.animationState.getCurrent(0)!!.getAnimationName())
        assertTrue(runUntil(10) { atDoor.isFinished })
    }

    @Test
    fun waitsTakeAtMost50MsATick() {
        val stroll = ScriptedStrollCreature(oldman, view, part.container)
        // The script is started and ticked by hand; no driver frames run, so only tick moves it
        // on.
        stroll.start()
        repeat(19) { stroll.tick(1000) }
        assertEquals("walk/walk", anim())
        stroll.tick(1000)
        // Nineteen 1,000 ms ticks still show walk/walk and the twentieth switches, which fits a
        // cap of 50 ms per tick: 19 × 50 = 950 ms, 20 × 50 = 1,000 ms.
        assertEquals("home_out", anim())
    }

    @Test
    fun walksArriveRotateFirstRefillOnceAndEndOnDead() {
        val door = navigator.findPoint(2)!!.position
        // He starts on point 2, so the first command, GO 2, has no distance to cover.
        oldman.worldX = door.x
        oldman.worldZ = door.y
        val commands = Commands(
            CharacterBehavior.CMD_GO to 2, CharacterBehavior.CMD_GO to 9, CharacterBehavior.CMD_WAIT to 100
        )
        oldman.runScript(commands)
        // runScript leaves the behavior walking before any frame runs.
        assertEquals(CharacterBehavior.STATE_WALK, commands.currentState)
        driver.run(16)
        // The first frame replaces the walk clip set in doStart with the turn before he heads for
        // point 9.
        assertEquals("rotation/rotation", anim())
        assertTrue(runUntil(30) { commands.currentState == CharacterBehavior.STATE_WAIT })
        assertTrue(near(9, 10f))
        // The 100 wait must end within a second; fills is 2 because the emptied queue is refilled
        // once, with nothing, before he idles.
        assertTrue(runUntil(1) { commands.currentState == CharacterBehavior.STATE_IDLE })
        assertEquals(2, commands.fills)
        assertFalse(commands.isFinished)

        oldman.worldX = door.x
        oldman.worldZ = door.y
        // Turning right first means the first frame plays no rotation on the way to point 9.
        oldman.runScript(Commands(CharacterBehavior.CMD_ROTATE_TO to CharacterBehavior.DIRECTION_RIGHT, CharacterBehavior.CMD_GO to 9))
        driver.run(16)
        assertNotEquals("rotation/rotation", anim())

        val dead = Commands(CharacterBehavior.CMD_CHANGE_STATE to CharacterBehavior.STATE_DEAD)
        oldman.runScript(dead)
        // Changing the state to dead finishes the behavior within runScript, with no frames run.
        assertTrue(dead.isFinished)
    }
}
