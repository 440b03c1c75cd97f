/*
 * Plays one short mini scene chosen by sceneOffset. doStart places the character hidden at the
 * door point and picks one of three navigator points at random. It then queues a walk there, the
 * scene state (2000 + sceneOffset) and the walk back along the same path; scene 2005 is queued
 * without the walk. changeState starts the matching miniScenes clip, and doTick returns to
 * STATE_IDLE when that clip completes. The overrides for rotation and transition time treat
 * mini-scene clips specially.
 */
package app.character

import creature.SkeletonCreature
import geom.Vector2
import kotlin.random.Random
import rs.lib.mp.pixi.Container
import utils.ThreadUtils
import yo.lib.mp.gl.landscape.core.LandscapeView

class MiniSceneCreature(obj: SkeletonCreature, view: LandscapeView, container: Container, private val sceneOffset: Int) : CharacterBehavior(obj, view, container) {
    private var sceneCmd = 0
    private val miniScenes = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed", "mini_scene/look_in_the_sky",
            "mini_scene/pluck the mushroom", "mini_scene/pluck_a_flower", "mini_scene/shake_ones_fist")


    override fun doStart() {
        val door = checkNotNull(navigator.findPoint(2)).position
        actor.worldX = door.x
        actor.worldZ = door.y + 2f
        spine.alpha = 0f
        val messPlaces = arrayOf(12, 5, 21)
        // nextInt(3) gives an index from 0 to 2 into messPlaces.
        val i = Random(ThreadUtils.randomSeed()).nextInt(3)
        val path = findPath(messPlaces[i])
        // sceneOffset indexes miniScenes: an offset of 3 gives 2003, which plays "mini_scene/pluck
        // the mushroom".
        val scene = sceneOffset + 2000
        commandQueue.add(Pair(5, sceneCmd))
        commandQueue.add(Pair(4, 12))
        if (scene == 2005) {
            commandQueue.add(Pair(4, scene))
        } else {
            commandQueue.add(Pair(4, 8))
            // The path is walked from its second entry to its end. After the scene, it is walked
            // back from its second-to-last entry down to its first. With an empty path, both loops
            // add nothing.
            for (z in 1 until path.size) {
                commandQueue.add(Pair(0, path[z]))
            }
            commandQueue.add(Pair(4, scene))
            for (z in path.size - 2 downTo 0) {
                commandQueue.add(Pair(0, path[z]))
            }
            commandQueue.add(Pair(4, 7))
        }
        commandQueue.add(Pair(4, 13))

        super.doStart()
    }

    override fun doTick(dt: Long) {
        if (state < 2000) {
            super.doTick(dt)
            return
        }
        val dtS = dt * 0.001f
        when (state) {
            2000, 2001, 2002, 2003, 2004 -> {
                // The character is held in place by applying a force with a zero vector while the
                // clip plays.
                applyForce(Vector2(0f), 4f, dtS, true)
                if (animTrack.isComplete()) changeState(STATE_IDLE)
            }

            2005 -> {
                if (animTrack.isComplete()) {
                    // When the fist-shake clip ends, the character is put back on the door point
                    // with y = 0 and hidden.
                    val doorIn = checkNotNull(navigator.findPoint(2)).position
                    actor.worldX = doorIn.x
                    actor.worldY = 0f
                    actor.worldZ = doorIn.y
                    spine.alpha = 0f
                    changeState(STATE_IDLE)
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, isFlip: Boolean) : String? {
        miniScenes.forEach {
            // Any mini-scene clip maps to the plain "rotation/rotation" clip.
            if (walkAnim == it) return "rotation/rotation"
        }
        return super.getRotationAnim(walkAnim, isFlip)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Switching into the fist-shake clip uses no transition time.
        if (next == miniScenes[5]) return 0f
        return super.getTransitionTime(cur, next)
    }

    override fun changeState(newState: Int) {
        if (newState < 2000) {
            super.changeState(newState)
            return
        }
        when (newState) {
            2000,
            2001,
            2002,
            2003,
            2004
                -> {
                playAnimation(miniScenes[newState - 2000], false)
                state = newState
            }

            2005 -> {
                val doorIn = checkNotNull(navigator.findPoint(2)).position
                // The character is placed 45 units left of the door point, 7 units down and 2
                // units forward. Because direction is set to DIRECTION_RIGHT, scaleX is always -1
                // here.
                actor.worldX = doorIn.x - 45f
                actor.worldY = -7f
                actor.worldZ = doorIn.y + 2f
                direction = DIRECTION_RIGHT
                spine.skeleton.setScaleX(if (direction == DIRECTION_LEFT) 1f else -1f)
                spine.alpha = 1f
                // Clearing the current clip makes playAnimation restart the scene clip even if
                // that name was the last one played.
                clearCurrentAnim()
                playAnimation(miniScenes[newState - 2000], false)
                findDoorSpine()?.playAnimation(0, "shake one's fist", false, false)?.setTimeScale(animSpeed)
                state = newState
                velocity = Vector2(0f)
            }
        }
    }

    /**
     * This value is queued by doStart, so it must be set before doStart runs.
     */
    fun setSceneCmd(sceneCmd: Int) {
        this.sceneCmd = sceneCmd
    }

    override fun fillCommandQueue() {
    }
}
