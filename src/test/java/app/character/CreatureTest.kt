/*
 * Runs the dog's and the old man's scripts on a live village landscape and checks what shows on
 * screen. Checks use the navigator's point positions and the name of the animation on track 0. The
 * random leg picker is fed a scripted Random, so each draw and the actions it records can be
 * asserted exactly. A seeded WeightedRandom is also checked against its weights. Each test gets a
 * new instance, so the activity, the driver and the actors looked up from it are fresh every time.
 */
package app.character

import app.MainActivity
import app.SurfaceDriver
import app.spine.actor.SpineActor
import geom.Vector2
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import random.WeightedRandom

@RunWith(RobolectricTestRunner::class)
class CreatureTest {
    /**
     * Half a second of frames runs before the actors are looked up, so they exist by then.
     */
    private val driver = SurfaceDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).apply { run(500) }
    private val dog = driver.find("dog") as SpineActor
    private val oldman = driver.find("oldman") as SpineActor
    private val part = dog.view.landscape.parts.single() as VillageLandscape
    /**
     * The landscape must have a navigator, since every position check goes through findPoint.
     */
    private val navigator = dog.view.landscape.navigator!!

    /** Answers nextInt with the given values in turn. */
    private class Scripted(vararg values: Int) : Random() {
        private val values = ArrayDeque(values.toList())
        override fun nextBits(bitCount: Int) = 0
        /**
         * Running past the end of the script throws NoSuchElementException from the empty
         * ArrayDeque.
         */
        override fun nextInt(until: Int) = values.removeFirst()
        override fun nextInt(from: Int, until: Int) = values.removeFirst()
    }

    /**
     * An empty track reads as "", so callers can compare and store the name without null checks.
     */
    private fun anim(actor: SpineActor) = actor.spine.animationState.getCurrent(0)?.getAnimationName() ?: ""

    /**
     * Distance is measured in the x/z ground plane, with worldZ taken as the vector's y; under 25
     * units counts as being at the point.
     */
    private fun near(actor: SpineActor, id: Int) =
        (navigator.findPoint(id)!!.position - Vector2(actor.worldX, actor.worldZ)).length() < 25f

    @Test
    fun dogWalksItsPlanLeavesByAnExitAndStartsAnotherWalk() {
        // The script is started on the dog directly, and its first sub-script is expected to be a
        // WalkingCreature.
        val actor = CreatureScriptActor(dog, dog.view, part.container)
        dog.runScript(actor)
        val walk = actor.subScript as WalkingCreature
        val anims = mutableSetOf<String>()
        var exited = false
        // This is 25,000 frames of 16 ms, about 400 simulated seconds; once the first walk is
        // replaced, the remaining iterations return without advancing time.
        repeat(400_000 / 16) {
            if (actor.subScript !== walk) return@repeat
            driver.run(16)
            anims.add(anim(dog))
            // Points 22 and 24 are the ones the test counts as exits; one hit anywhere during the
            // walk is enough.
            exited = exited || near(dog, 22) || near(dog, 24)
        }
        assertTrue(walk.isFinished)
        assertTrue(exited)
        assertTrue(anims.toString(), anims.containsAll(listOf("run/start", "walk/default")))
        assertNotSame(walk, actor.subScript)
        assertTrue(actor.subScript is WalkingCreature)
    }

    @Test
    fun randomLegsTurnOnAChangeOfHeadingAndMoveLast() {
        // 100 is passed as the last constructor argument, and pickRandomAction is called directly
        // without running the script.
        val walk = WalkingCreature(dog, dog.view, part.container, 100)

        // At the far end heading up, the leg must turn back; idle 1 (peeing) comes after the turn.
        assertEquals(Pair(2, 1), walk.pickRandomAction(4, 2, Scripted(2, 1)))
        // getActions is compared in full and in order, and later calls append to the same list,
        // hence the clear before each following case.
        assertEquals(listOf(Pair(1, 1000), Pair(1, 1008), Pair(0, 23)), walk.getActions())

        // Heading up from 1 keeps the heading: draws below or at 1 are rejected, no turn.
        walk.getActions().clear()
        // Draws 0 and 1 are consumed and rejected, so 3 becomes the position in the result while
        // the heading 2 passes through.
        assertEquals(Pair(3, 2), walk.pickRandomAction(1, 2, Scripted(0, 1, 3, 7)))
        assertEquals(listOf(Pair(1, 1019), Pair(0, 1)), walk.getActions())

        // A jump at an end forces the next position one short of the far end.
        walk.getActions().clear()
        assertEquals(Pair(3, 2), walk.pickRandomAction(0, 1, Scripted(1, 0)))
        assertEquals(listOf(Pair(1, 1000), Pair(1, 1007), Pair(1, 1005), Pair(0, 1)), walk.getActions())
    }

    @Test
    fun weightedPickFollowsTheWeights() {
        val random = Random(7)
        val rounds = WeightedRandom(Pair(1f, 1), Pair(1f, 2), Pair(2f, 3), Pair(3f, 4), Pair(3f, 5))
        // The seed fixes every draw, so the counts are the same on every run; 10,000 picks over a
        // weight total of 10 gives 1,000 per unit of weight.
        val counts = (1..10_000).groupingBy { rounds.pick(random) }.eachCount()
        assertEquals(listOf(1, 2, 3, 4, 5), counts.keys.sorted())
        for ((value, weight) in listOf(1 to 1, 2 to 1, 3 to 2, 4 to 3, 5 to 3)) {
            // For example, value 4 with weight 3 must get 3,000 picks, within 150.
            assertEquals(weight * 1000.0, counts.getValue(value).toDouble(), 150.0)
        }
    }

    @Test
    fun fishermanLeavesHomeFishesComesBackAndEnds() {
        val fisherman = FishermanCreature(oldman, oldman.view, part.container)
        fisherman.setVariant(500)
        val skeleton = oldman.spine.skeleton
        oldman.runScript(fisherman)
        val anims = mutableListOf<String>()
        val visits = mutableListOf<Int>()
        repeat(300_000 / 16) {
            if (fisherman.isFinished) return@repeat
            driver.run(16)
            // Only changes are recorded, so anims lists each clip once per run of frames that play
            // it.
            if (anims.lastOrNull() != anim(oldman)) anims.add(anim(oldman))
            // Only the first of points 3, 18 and 2 within reach is taken, and a repeat of the last
            // entry is skipped.
            listOf(3, 18, 2).firstOrNull { near(oldman, it) }?.let { if (visits.lastOrNull() != it) visits.add(it) }
        }
        assertTrue(anims.toString(), fisherman.isFinished)
        // The script swaps the sprite's skeleton, so the reference captured before the run must no
        // longer match.
        assertNotSame(skeleton, oldman.spine.skeleton)
        val start = anims.indexOf("fishing_start")
        assertTrue(anims.indexOf("home_out") in 0 until start)
        val finish = anims.indexOf("fishing_finish")
        // Both stretches play walk clips, and home_in ends with him gone inside.
        assertTrue(anims.toString(), anims.subList(anims.indexOf("home_out"), start).any { it.startsWith("walk") })
        // subList stops before lastIndex, so the final home_in is excluded from the walk check.
        assertTrue(anims.toString(), anims.subList(finish, anims.lastIndex).any { it.startsWith("walk") })
        assertEquals(0f, oldman.spine.alpha)
        assertTrue(anims.subList(start + 1, finish).all { it in listOf("fishing_idle", "fishing_idle_sleep", "fishing_success", "fishing_fail") })
        assertTrue(finish > start + 1)
        assertEquals("home_in", anims.last())
        // Anything recorded before the first stop at 3 is dropped, and distinct keeps first
        // appearances, so the stops must come in the order 3, 18, 2.
        assertEquals(listOf(3, 18, 2), visits.dropWhile { it != 3 }.distinct())
        assertEquals(2, visits.last())
    }
}
