/*
 * Drives a Spine-animated character as a state machine that takes its moves from a queue of
 * (command, argument) pairs, which subclasses refill through fillCommandQueue. Whenever the state
 * becomes idle, changeState pulls the next command through nextCommand and executeCommand, and the
 * command then switches to a new state that picks and plays the matching animation. On each frame,
 * doTick advances the active state: it steers walking toward a navigator key point with
 * applyForce, fades the character in or out at the home door, and returns to idle once a one-shot
 * animation completes or a wait runs out. Walking is computed in the projector's local sprite
 * space and then mapped back to world X and Z.
 */
package app.character

import geometry.Vector2
import geometry.Vector3
import math.MathUtil
import rs.lib.mp.gl.actor.ActorBehavior
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.ActorObject
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min

abstract class CharacterBehavior(
    private val obj: ActorObject,
    private val view: LandscapeView,
    private val container: Container
) : ActorBehavior(obj) {
    /**
     * Must be started only on an actor whose content is a SpineObject; otherwise this cast throws.
     */
    protected val spine = actor.content as SpineObject
    /**
     * Holds one of the STATE_* constants; changeState assigns it before acting, and executeCommand
     * briefly restores the previous value so the next transition records the right prior state.
     */
    protected var state: Int = STATE_IDLE

    protected val navigator = checkNotNull(view.landscape.navigator)
    /**
     * DIRECTION_LEFT plays the skeleton unflipped (scaleX 1) and DIRECTION_RIGHT mirrors it
     * (scaleX -1).
     */
    protected var direction = DIRECTION_LEFT

    private var turnState = TURN_COOL

    protected val animSpeed = 1.3f
    private val rotationSpeedScale = 1f
    /**
     * Name of the animation last started on track 0; playAnimation skips replaying it, and it
     * selects the rotation and transition clips.
     */
    private var currentAnim = ""

    protected lateinit var animTrack: SpineTrackEntry
    /**
     * Set only by nextCommand, so STATE_WALK must be entered through a command; the first is the
     * CMD_* code and the second is its argument.
     */
    private lateinit var currentCmd: Pair<Int, Int>
    /**
     * Milliseconds left in STATE_WAIT, loaded from a CMD_WAIT argument.
     */
    private var remainingTime: Long = 0

    /**
     * FIFO of (CMD_* code, argument) pairs; the argument is a navigator point index for CMD_GO, a
     * state for CMD_CHANGE_STATE, milliseconds for CMD_WAIT and a direction for CMD_ROTATE_TO.
     */
    protected val commandQueue: MutableList<Pair<Int, Int>> = ArrayList()

    /**
     * Scales steering force while turning: 1 with no animation on track 0, 0 during the straight
     * rotation, and for diagonal rotations |progress-0.5|*2, so progress 0.25 gives 0.5 and the
     * midpoint gives 0.
     */
    private fun getTurnFactor(): Float {
        val trackEntry = spine.animationState.getCurrent(0) ?: return 1f
        val progress = trackEntry.getTrackTime() / (trackEntry.getTrackTime() + trackEntry.getTrackRemainingTime())
        return when (trackEntry.getAnimationName()) {
            "rotation/rotation" -> 0f
            "rotation/rotation_from_22", "rotation/rotation_45" -> abs(progress-0.5f)*2f
            else -> 1f
        }
    }

    protected var velocity = Vector2(0f)
    /**
     * Start of the current walk segment, set when STATE_WALK begins; doTick measures progress from
     * it.
     */
    private var lastPosition = Vector2(0f)

    /**
     * Returns the in-walk turning clip between adjacent walk headings (0, 45, 90 forward or back),
     * or null for the same heading or headings more than one step apart, such as walk to
     * walk_face.
     */
    private fun findTransitionAnim(from: String, nextIdle: String): String? {

        when (from) {
            "walk/walk" -> {
                if (nextIdle == "walk/diagonal_walk_45") {
                    return "rotation_walk/0_to_45"
                }
                if (nextIdle == "walk/diagonal_walk_from_45") {
                    return "rotation_walk/0_to_back45"
                }
            }

            "walk/diagonal_walk_45" -> {
                if (nextIdle == "walk/walk") {
                    return "rotation_walk/45_to_0"
                }
                if (nextIdle == "walk/walk_face") {
                    return "rotation_walk/45_to_90"
                }
            }

            "walk/walk_face" -> {
                if (nextIdle == "walk/diagonal_walk_45") {
                    return "rotation_walk/90_to_45"
                }
            }

            "walk/diagonal_walk_from_45" -> {
                if (nextIdle == "walk/walk") {
                    return "rotation_walk/back45_to_0"
                }
                if (nextIdle == "walk/walk_back") {
                    return "rotation_walk/back45_to_back90"
                }
            }

            "walk/walk_back" -> {
                if (nextIdle == "walk/diagonal_walk_from_45") {
                    return "rotation_walk/back90_to_back45"
                }
            }
        }
        return null
    }

    /**
     * Resets the flip, horizontal speed and direction, then enters idle, which immediately pulls
     * the first command.
     */
    override fun doStart() {
        spine.autoScale = true
        spine.skeleton.setScaleX(1f)
        actor.vx = 0f
        actor.isInteractive = true
        actor.isZOrderUpdateEnabled = true
        direction = DIRECTION_LEFT
        changeState(STATE_IDLE)
    }

    /**
     * Mirrors the skeleton for the current direction and plays the home entry clip together with
     * the door's opening clip, when a child named "door" exists.
     */
    private fun playHomeIn() {
        spine.skeleton.setScaleX(if (direction==DIRECTION_LEFT) 1f else -1f)
        animTrack = spine.playAnimation(0, "home_in", false, false)
        animTrack.setMixDuration(0.3f)
        animTrack.setTimeScale(animSpeed)
        currentAnim = "home_in"
        val doorSpine = findDoorSpine()
        doorSpine?.playAnimation(0, "open_home_in", false, false)?.setTimeScale(animSpeed)
    }

    /**
     * ms is converted to seconds for the force integration; states not listed here, such as idle,
     * do nothing per frame.
     */
    override fun doTick(ms: Long) {
        val dt = ms*0.001f

        when (state) {
            STATE_WALK -> {
                if (currentCmd.first==CMD_GO) {
                    val pos = Vector2(actor.worldX, actor.worldZ)
                    val nextKeyPoint = navigator.findPoint(currentCmd.second)!!.position

                    val pathLength = nextKeyPoint - lastPosition
                    // Projection of the walked distance onto the segment: 0 at lastPosition and 1
                    // at the key point; for example, start (0,0), target (10,0) and position (7,3)
                    // give 70/100 = 0.7.
                    val progress = pathLength.dot(pos - lastPosition) / pathLength.dot(pathLength)


                    val relativeVec = computeRelativeVector(lastPosition, nextKeyPoint).normalized()
                    val angle = relativeVec.angle()
                    // Converts radians to degrees.
                    val angle1 = angle*57.295776f

                    // Counts as TURN_COOL when heading mostly forward in local space or when the
                    // angle is under 11 degrees.
                    turnState = if (relativeVec.y > -0.1f ||  angle1 < 11) {
                        TURN_COOL
                    } else {
                        TURN_CRAZY
                    }

                    // Arriving (progress reaching 1) or a near-zero segment ends the walk, and
                    // idle then fetches the next command.
                    if (progress>=1f || pathLength.lengthSquared()<1E-6f) {
                        changeState(STATE_IDLE)
                    } else {
                        // Pushes toward the key point with magnitude 100 and damping 2.
                        applyForce((nextKeyPoint-pos).normalized()*100f, 2f, dt, relativeVec.y > -0.1f)
                    }
                }
            }

            STATE_STRETCH -> {
                if (animTrack.isComplete()) {
                    changeState(STATE_IDLE)
                }
            }

            STATE_HOME_IN -> {
                // During the first second of track time the actor is pulled toward navigator point
                // 2, and velocity decays in step.
                if (animTrack.getTrackTime()<=1f) {
                    // point 2 of the navigator is where the character enters and leaves home
                    val nextKeyPoint = checkNotNull(navigator.findPoint(2)).position
                    val t = animTrack.getTrackTime()
                    actor.worldX = MathUtil.lerp(actor.worldX, nextKeyPoint.x, t)
                    actor.worldZ = MathUtil.lerp(actor.worldZ, nextKeyPoint.y, t)
                    velocity = velocity*(1f-t)
                } else {
                    actor.worldZ = 457f
                    // Alpha drops from 1 to 0 over the second in which track time goes from about
                    // 5.43 to about 6.43.
                    spine.alpha = 1f - min((animTrack.getTrackTime()-6.4333334f+1f)/1f, 1f)
                }
                if (animTrack.isComplete()) {
                    changeState(STATE_IDLE)
                }
            }

            STATE_HOME_OUT -> {
                // Fades in from track time 0.2 to 0.7; for example, 0.45 gives alpha 0.5.
                spine.alpha = min((animTrack.getTrackTime()-0.2f)/(0.5f), 1f)
                if (animTrack.getTrackTime()>1f) {
                    actor.worldZ = 455f
                }
                if (animTrack.isComplete()) {
                    changeState(STATE_IDLE)
                }
            }

            STATE_JOY -> {
                if (animTrack.isComplete()) {
                    changeState(STATE_IDLE)
                }
            }

            STATE_WAIT -> {
                // At most 50 ms count per tick, so a 1000 ms wait takes at least 20 ticks however
                // long the frames are.
                remainingTime -= min(50L, ms)
                if (remainingTime<=0) {
                    changeState(STATE_IDLE)
                }
            }
        }
    }

    /**
     * Inverts the projection: the depth comes from local y, and then x and y are solved at that
     * depth; the depth becomes world Z.
     */
    private fun localToWorld(l: Vector2): Vector3 {
        val k = view.projector.depthForY(l.y)
        return Vector3(view.projector.xAtDepth(l.x, k), view.projector.yAtDepth(l.y, k), k)
    }

    /**
     * Integrates velocity with exponential damping (dt 0.016 and dump 2 give a factor of about
     * 0.969), caps it at 50, then moves the actor in local sprite space rather than along the
     * world velocity directly.
     */
    protected fun applyForce(force: Vector2, dump: Float, dt: Float, forward: Boolean) {
        velocity = (velocity + force*dt*getTurnFactor()) * exp(-dt*dump).toFloat()
        velocity.limit(50f)

        // Returns without moving when worldX is above 10000 or velocity is almost zero.
        if (actor.worldX>10000 || velocity.lengthSquared()<=1E-6f) return

        val pos = Vector2(actor.worldX, actor.worldZ)
        val nextPos = pos + velocity*dt

        val forwardAngles =
            if (forward) floatArrayOf(35f, 20f)
            else floatArrayOf(35f, 18f)

        // Приводим к локальным координатам спрайта
        val posLocal = convertToLocal(pos)
        // nextPos serves only to find the local direction of motion; the actual step length is
        // computed below.
        val finalPosLocal = convertToLocal(nextPos)

        val dir = finalPosLocal - posLocal
        if (dir.lengthSquared() <= 1E-6f)
            return

        dir.normalize()

        val relativeVecAngle = dir.angle()
        // Maps radians to quarter turns, so 45 degrees becomes 0.5; the clamp below keeps the
        // result in 0..0.5.
        val relativeVecAngle1 = relativeVecAngle * 2.0f / 3.1415927f
        val animTransitionState =
            MathUtil.clamp(relativeVecAngle1, 0.0f, 0.5f)
        // Step speed blends between the two angle entries: forward at 45 degrees gives lerp(35,
        // 20, 0.5) = 27.5, and backward gives 26.5.
        val turnSpeed = MathUtil.lerp(
            forwardAngles[0],
            forwardAngles[1],
            animTransitionState
        )

        // Scales by projector depth at the current y, by speed as a fraction of the 50 cap, and by
        // animation speed.
        val turnSpeedScale = turnSpeed * view.projector.scaleForY(pos.y) * (velocity.length() / 50) * animSpeed

        val resultingPosLocal = posLocal + dir * dt * turnSpeedScale

        val k = localToWorld(resultingPosLocal)

        actor.worldX = k.x
        actor.worldZ = k.z

        // Stops the tick with an exception if projection produced a non-finite coordinate.
        check(!java.lang.Float.isInfinite(actor.worldX) && !java.lang.Float.isNaN(actor.worldX))
        check(!java.lang.Float.isInfinite(actor.worldZ) && !java.lang.Float.isNaN(actor.worldZ))
    }

    protected fun findPath(targetPosition: Int): List<Int> {
        val pos = Vector2(actor.worldX, actor.worldZ)
        return navigator.findPath(pos, targetPosition)
    }

    /**
     * Restores prevState before each changeState so that the nested transition records the state
     * held before idle, not idle itself.
     */
    private fun executeCommand(command: Pair<Int, Int>, prevState: Int) {
        when (command.first) {
            CMD_GO -> {
                state = prevState
                changeState(STATE_WALK)
            }

            CMD_STRETCH -> {
                state = prevState
                changeState(STATE_STRETCH)
            }

            CMD_CHANGE_STATE -> {
                state = prevState
                changeState(command.second)
            }

            CMD_WAIT -> {
                state = prevState
                changeState(STATE_WAIT)
                // Set after entering STATE_WAIT; this is enough because changeState has no case
                // for STATE_WAIT and doTick reads the value first on the next frame.
                remainingTime = command.second.toLong()
            }

            CMD_ROTATE_TO -> {
                // Any argument other than DIRECTION_LEFT means right; the flip itself is applied
                // by the next animation that sets scaleX.
                direction = if (command.second == DIRECTION_LEFT) DIRECTION_LEFT else DIRECTION_RIGHT
                state = prevState
                changeState(STATE_IDLE)
            }
        }
    }


    /**
     * Refills from the subclass when empty; if it stays empty the character remains idle with no
     * animation change.
     */
    protected fun nextCommand(prevState: Int) {
        if (commandQueue.isEmpty()) {
            fillCommandQueue()
            if (commandQueue.isEmpty()) return
        }
        currentCmd = commandQueue[0]
        commandQueue.removeFirst()
        executeCommand(currentCmd, prevState)
    }

    /**
     * Returns the existing track when the same clip is already playing, unless force is set; the
     * mix duration is looked up before currentAnim is replaced.
     */
    protected fun playAnimation(name: String, loop: Boolean=true, force: Boolean=false) : SpineTrackEntry {
        if (name==currentAnim && !force) return animTrack
        animTrack = spine.playAnimation(0, name, loop, force)
        animTrack.setMixDuration(getTransitionTime(currentAnim, name))
        animTrack.setTimeScale(animSpeed)
        currentAnim = name
        return animTrack
    }

    /**
     * Gives a longer 0.5 s blend when straight walking turns into a 45-degree turn; every other
     * pair uses 0.3 s.
     */
    protected open fun getTransitionTime(cur: String, next: String): Float {
        if (cur=="walk/walk" && (next=="rotation_walk/0_to_45" || next=="rotation_walk/0_to_back45")) return 0.5f
        return 0.3f
    }

    protected open fun changeState(newState: Int) {
        val prevState = state
        state = newState
        when (state) {
            STATE_IDLE -> {
                nextCommand(prevState)
            }
            STATE_WALK -> {
                // Walking only starts from a CMD_GO; any other command leaves the state at
                // STATE_WALK with no animation change.
                if (currentCmd.first != CMD_GO) return
                lastPosition = Vector2(actor.worldX, actor.worldZ)
                val newPos = navigator.findPoint(currentCmd.second)!!.position
                val relativeTargetVec = computeRelativeVector(lastPosition, newPos)
                val relativeVec = relativeTargetVec.normalized()
                val forward = relativeVec.y > -0.1f
                val vecAngle = relativeVec.angle()*57.295776f
                // Facing follows the sign of the local x offset; zero counts as left.
                val newDirection = if (relativeTargetVec.x>0) DIRECTION_RIGHT else DIRECTION_LEFT
                if (direction!=newDirection) {
                    direction = newDirection
                    // When facing flips, a rotation clip plays first, and its completion listener
                    // flips the skeleton and starts the walk clip chosen from the angle captured
                    // here.
                    val rotationAnim = getRotationAnim(currentAnim, forward)
                    if (rotationAnim!=null) {
                        currentAnim = rotationAnim
                        animTrack = spine.playAnimation(0, rotationAnim, false, false)
                        animTrack.setTimeScale(animSpeed*rotationSpeedScale)
                        animTrack.setMixDuration(0.3f)
                        animTrack.setListener(
                            object : SpineAnimationStateListener {
                                override fun eventSkipped(e: SpineEvent) {
                                }

                                override fun eventOccurred(e: SpineEvent) {
                                }

                                override fun complete(e: SpineEvent) {
                                    spine.skeleton.setScaleX(if (direction==DIRECTION_LEFT) 1f else -1f)
                                    playAnimation(chooseWalkAnim(vecAngle, forward), loop = true, force = true)
                                }
                            }
                        )
                    } else {
                        spine.skeleton.setScaleX(if (direction==DIRECTION_LEFT) 1f else -1f)
                        val animation = chooseWalkAnim(vecAngle, forward)
                        // A straight walk gets its start clip first, then the looping walk.
                        if (animation==W_WALK) {
                            playAnimation(W_WALK_START, loop = false, force = true)
                        }
                        playAnimation(animation, loop = true, force = true)
                    }
                } else {
                    spine.skeleton.setScaleX(if (direction==DIRECTION_LEFT) 1f else -1f)
                    val animation = chooseWalkAnim(vecAngle, forward)
                    // Same facing: an adjacent heading change goes through its transition clip
                    // before the new walk loop.
                    val transitionAnim = findTransitionAnim(currentAnim, animation)
                    if (transitionAnim!=null) {
                        playAnimation(transitionAnim, loop = false, force = false)
                        playAnimation(animation, loop = true, force = true)
                    } else {
                        playAnimation(animation, loop = true, force = true)
                    }
                }
            }
            STATE_TURN_BACK -> {
                playAnimation("rotation_walk/0_to_back45", loop = false, force = true)
                // Chains two turn clips and returns to idle when the second completes.
                playAnimation("rotation_walk/back45_to_back90", loop = false, force = true).setListener(
                    object : SpineAnimationStateListener {
                        override fun eventSkipped(e: SpineEvent) {
                        }

                        override fun eventOccurred(e: SpineEvent) {
                        }

                        override fun complete(e: SpineEvent) {
                            changeState(STATE_IDLE)
                        }
                    }
                )
            }
            STATE_HOME_IN -> {
                // turn around before entering home if needed
                if (direction!=DIRECTION_LEFT) {
                    direction = DIRECTION_LEFT
                    val rotationAnim = getRotationAnim(currentAnim, true)
                    if (rotationAnim!=null) {
                        // The listener delays entering home until the turn clip has finished.
                        playAnimation(rotationAnim, loop = false).setListener(
                            object : SpineAnimationStateListener {
                                override fun eventSkipped(e: SpineEvent) {
                                }

                                override fun eventOccurred(e: SpineEvent) {
                                }

                                override fun complete(e: SpineEvent) {
                                    playHomeIn()
                                }
                            }
                        )
                        return
                    }
                }
                playHomeIn()
            }
            STATE_HOME_OUT -> {
                // Appears at navigator point 2 facing right, fully transparent, and doTick fades
                // it in; setAnimation with zero mix starts the clip without blending from the
                // previous pose.
                direction = DIRECTION_RIGHT

                spine.skeleton.setScaleX(if (direction==DIRECTION_LEFT) 1f else -1f)
                val nextKeyPoint = checkNotNull(navigator.findPoint(2)).position
                actor.worldX = nextKeyPoint.x
                actor.worldY = 0f
                actor.worldZ = 457f
                spine.alpha = 0.0f
                animTrack = spine.animationState.setAnimation(0, "home_out", false)
                animTrack.setMixDuration(0.0f)
                animTrack.setTimeScale(animSpeed)
                currentAnim = "home_out"
                val doorSpine = findDoorSpine()
                doorSpine?.playAnimation(0, "open_home_out", false, false)?.setTimeScale(animSpeed)
            }
            STATE_STRETCH -> {
                velocity = Vector2(0f)
                animTrack = spine.playAnimation(0, "stretch", false, false)
                animTrack.setMixDuration(0.5f)
                animTrack.setTimeScale(animSpeed)
            }
            STATE_JOY -> {
                animTrack = spine.animationState.setAnimation(0, "joy", false)
                animTrack.setMixDuration(0.0f)
                animTrack.setTimeScale(animSpeed)
            }
            STATE_RESET -> {
                // Clearing currentAnim guarantees the walk clip restarts even if it was already
                // current.
                currentAnim = ""
                spine.skeleton.setSkin("man")
                playAnimation(W_WALK)
                nextCommand(prevState)
            }
            STATE_DEAD -> {
                finish()
            }
        }
    }


    abstract fun fillCommandQueue()

    /**
     * Maps a walk clip to the in-place turn for a facing flip; null means the flip happens
     * instantly, as for a backward straight walk.
     */
    protected open fun getRotationAnim(walkAnim: String, forward: Boolean): String? {
        return when (walkAnim) {
            "walk/walk" -> if (forward) "rotation/rotation" else null
            "walk/diagonal_walk_45" -> "rotation/rotation_45"
            "walk/diagonal_walk_from_45" -> "rotation/rotation_from_22"
            "home_out" -> "rotation/rotation"
            else -> null
        }
    }

    /**
     * Heading below 20 degrees gives the straight walk, below 60 the diagonal, otherwise facing
     * toward or away; for example, 30 degrees gives diagonal_walk_45 forward and
     * diagonal_walk_from_45 backward.
     */
    private fun chooseWalkAnim(vecAngle: Float, forward: Boolean): String {
        if (forward) {
            return if (vecAngle < 20f) {
                W_WALK
            } else {
                if (vecAngle < 60f) {
                    W_WALK_45
                } else {
                    W_WALK_FACE
                }
            }
        }
        return if (vecAngle < 20f) {
            W_WALK
        } else {
            if (vecAngle < 60f) {
                W_WALK_FROM_45
            } else {
                W_WALK_BACK
            }
        }
    }

    /**
     * The door is looked up by name in the container on each call, and null is returned when it is
     * absent.
     */
    private fun findDoor(): ActorObject? {
        return container.getChildByNameOrNull("door") as ActorObject?
    }

    protected fun findDoorSpine(): SpineObject? {
        return findDoor()?.content as SpineObject?
    }

    /**
     * Difference between the two points after projecting each into local sprite space, which is
     * what heading and facing are judged from.
     */
    protected fun computeRelativeVector(srcWS: Vector2, dstWS: Vector2): Vector2 {
        val src = convertToLocal(srcWS)
        val dst = convertToLocal(dstWS)
        return dst - src
    }

    /**
     * World Z is used as the projector's depth input, with height fixed at 0.
     */
    private fun convertToLocal(v: Vector2): Vector2 {
        return view.projector.toLocal(Vector3(v.x, 0f, v.y))
    }

    protected fun clearCurrentAnim() {
        currentAnim = ""
    }

    companion object {
        const val CMD_GO = 0
        const val CMD_STRETCH = 1
        const val CMD_CHANGE_STATE = 4
        const val CMD_WAIT = 5
        const val CMD_ROTATE_TO = 6

        const val STATE_WALK = 1
        const val STATE_TURN_BACK = 2
        const val STATE_IDLE = 4
        const val STATE_STRETCH = 5
        const val STATE_HOME_IN = 7
        const val STATE_HOME_OUT = 8
        const val STATE_WAIT = 9
        const val STATE_JOY = 10
        const val STATE_RESET = 12
        const val STATE_DEAD = 13

        const val W_WALK = "walk/walk"
        const val W_WALK_45 = "walk/diagonal_walk_45"
        const val W_WALK_FACE = "walk/walk_face"
        const val W_WALK_FROM_45 = "walk/diagonal_walk_from_45"
        const val W_WALK_BACK = "walk/walk_back"
        const val W_WALK_START = "walk/walk_start"

        const val TURN_CRAZY = 3
        const val TURN_COOL = 4

        const val DIRECTION_LEFT = 1
        const val DIRECTION_RIGHT = 2

    }
}
