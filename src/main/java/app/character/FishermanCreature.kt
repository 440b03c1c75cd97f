/*
 * Runs a fishing outing for a character that walks out of its home, fishes and walks back in.
 * doStart places it hidden at navigator point 2, queues a fixed list of action pairs, and starts
 * the first one with EVENT_NEXT. executeCommand handles ids from 2000 upward by playing one-shot
 * fishing clips on track 0, and passes lower ids to HomeWalkCreature. doTick moves on to the next
 * action when the current clip completes, and passes states below 2000 to the superclass.
 * setVariant only has an effect if it is called before doStart, because doStart copies the variant
 * into the queue.
 */
package app.character

import creature.SkeletonCreature
import geom.Vector2
import kotlin.random.Random
import random.WeightedRandom
import rs.lib.mp.pixi.Container
import utils.ThreadUtils
import yo.lib.mp.gl.landscape.core.LandscapeView

class FishermanCreature(obj: SkeletonCreature, view: LandscapeView, container: Container) : HomeWalkCreature(obj, view, container) {
    private var variant = 0

    override fun executeCommand(cmd: Int, t: Int) {
        if (cmd < 2000) {
            super.executeCommand(cmd, t)
            return
        }
        when (cmd) {
            2000 -> {
                // The state read before setCurrentCmdId is passed back to changeState once the
                // skeleton is reloaded. Clearing currentAnim first makes playAnimation start
                // walk_normal even if that name was the last clip played.
                val cs = state
                setCurrentCmdId(cmd)
                currentAnim = ""
                spine.reloadSkeleton("fisherman")
                playAnimation("walk_normal")
                changeState(cs)
            }
            2001 -> {
                // Direction 1 is used for the cast and 2 for the finish. HomeWalkCreature picks
                // walk_normal when direction is 1 and walk_flip otherwise.
                direction = 1
                animTrack = spine.playAnimation(0, "fishing_start", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speed)
                setCurrentCmdId(cmd)
            }
            2002 -> {
                direction = 2
                animTrack = spine.playAnimation(0, "fishing_finish", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speed)
                setCurrentCmdId(cmd)
            }
            2003 -> {
                animTrack = spine.playAnimation(0, "fishing_idle", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speed)
                setCurrentCmdId(cmd)
            }
            2004 -> {
                animTrack = spine.playAnimation(0, "fishing_idle_sleep", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speed)
                setCurrentCmdId(cmd)
            }

            2005 -> {
                animTrack = spine.playAnimation(0, "fishing_success", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speed)
                setCurrentCmdId(cmd)
            }

            2006 -> {
                animTrack = spine.playAnimation(0, "fishing_fail", false, false)
                animTrack.setMixDuration(0.9f)
                animTrack.setTimeScale(speed)
                setCurrentCmdId(cmd)
            }
        }
    }

    override fun doStart() {
        // checkNotNull throws if navigator point 2 is missing. The character starts 2 units in
        // front of that point on z.
        val doorPoint = checkNotNull(navigator.findPoint(2)).position
        actor.worldX = doorPoint.x
        actor.worldZ = doorPoint.y + 2f
        // Stays invisible until the 1002 home_out step fades alpha in.
        displaySpine.alpha = 0f
        displaySpine.advanceTime(0f)
        getActions().add(Pair(2, variant))
        // Command 2000 loads the fisherman skeleton and 1002 steps out of the door before the walk
        // to points 3 and 18.
        getActions().add(Pair(1, 2000))
        getActions().add(Pair(1, 1002))
        getActions().add(Pair(0, 3))
        getActions().add(Pair(0, 18))

        getActions().add(Pair(1, 2001)) //fishing start
        val r = Random(ThreadUtils.randomSeed())
        // Picks the number of fishing rounds, from 1 to 5; the weights make 4 and 5 the likeliest.
        val count = WeightedRandom(
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(2f, 3),
                Pair(3f, 4),
                Pair(3f, 5)
        ).pick()
        for (i in 0 until count) {
            // nextInt(4) yields 0 to 3, so each round is one of 2003 to 2006: idle, idle_sleep,
            // success or fail.
            getActions().add(Pair(1, 2003 + r.nextInt(4)))
        }

        getActions().add(Pair(1, 2002)) //fishing finish
        // Point 2 is the door point used above, so the character walks back to the door before the
        // 1001 home_in step.
        getActions().add(Pair(0, 2))

        getActions().add(Pair(1, 1001))
        getActions().add(Pair(1, 4))
        executeCommand(EVENT_NEXT)
    }

    override fun doTick(dt: Long) {
        if (state < 2000) {
            super.doTick(dt)
            return
        }
        // Converts milliseconds to seconds: dt = 16 gives 0.016.
        val dtS = dt * 0.001f
        when (state) {
            2001 -> {
                applySteering(Vector2(0f), 4f, dtS)
                if (animTrack.isComplete()) executeCommand(EVENT_NEXT)
            }

            2002 -> {
                if (animTrack.isComplete()) {
                    // Restores direction 1 after the finish clip, so the walk back picks
                    // walk_normal.
                    direction = 1
                    executeCommand(EVENT_NEXT)
                }
            }

            2003, 2004, 2005, 2006 -> {
                if (animTrack.isComplete()) executeCommand(EVENT_NEXT)
            }
        }
    }

    override fun onDispose() {
    }

    fun setVariant(variant: Int) {
        this.variant = variant
    }
}
