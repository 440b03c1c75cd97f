package app.character

import app.spine.TrackEntry
import creature.SkeletonCreature
import geom.Vector2
import geom.Vector3
import kotlin.math.exp
import kotlin.math.min
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A creature's script on one queue of (kind, value) entries: kind 0 walks to a navigator point,
 * kind 1 raises an event, kind 2 waits that many ms. Event 2 takes the next entry and event 4
 * ends the script; events below 1000 are this class's, higher ones the subclass's. Velocity is in
 * the view's local units a second, or in world x/z under applySteering.
 */
abstract class CreatureBase(skelCreature: SkeletonCreature, protected val view: LandscapeView, protected val container: Container) : ActorScript(skelCreature) {
    protected val spine = actor.content as SpineObject
    protected val navigator = checkNotNull(view.landscape.navigator)
    protected var state = 0
    protected var direction = 2
    protected var currentAnim = ""
    protected lateinit var animTrack: TrackEntry
    protected var velocity = Vector2(0f)
    protected var lastPosition = Vector2(0f)
    protected var currentCmd = Pair(0, 0)
    protected open val speed = 1f
    private val actions = mutableListOf<Pair<Int, Int>>()
    private var commandTime = 0
    private var remainingMs = 0L
    private var motionName = ""
    private var moveSpeed = 60f
    private var active = true
    private var tickSeconds = 0f

    fun getActions() = actions

    fun setCurrentCmdId(id: Int) {
        state = id
    }

    fun setCommandTime(time: Int) {
        commandTime = time
    }

    fun changeState(newState: Int) {
        state = newState
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun getMotionName() = motionName

    fun setMotionName(name: String) {
        motionName = name
    }

    fun getMoveSpeed() = moveSpeed

    fun setMoveSpeed(value: Float) {
        moveSpeed = value
    }

    open fun getAccelFactor(): Float = 1f

    open fun getMaxSpeed(): Float = 1f

    open fun getMinSpeed(): Float = 0f

    open fun getTurnDuration(): Float = 1f

    open fun getBlendTime(cur: String, next: String) = 0.2f

    /** Appends the creature's plan to the entries queued before start. */
    open fun planActions() {}

    override fun doStart() {
        planActions()
        executeCommand(EVENT_NEXT)
    }

    open fun executeCommand(cmd: Int, t: Int = 0) {
        when (cmd) {
            EVENT_NEXT -> {
                currentCmd = actions.removeFirstOrNull() ?: return finish()
                handleCommand(currentCmd, t)
            }
            EVENT_END -> finish()
        }
    }

    open fun handleCommand(cmd: Pair<Int, Int>, time: Int) {
        when (cmd.first) {
            KIND_WALK -> {
                state = STATE_WALK
                lastPosition = Vector2(actor.worldX, actor.worldZ)
                if (motionName.isNotEmpty()) playAnimation("$motionName/default")
            }
            KIND_EVENT -> executeCommand(cmd.second, time)
            KIND_WAIT -> {
                state = STATE_WAIT
                remainingMs = cmd.second.toLong()
            }
        }
    }

    override fun doTick(dt: Long) {
        tickSeconds = dt * 0.001f
        if (!active) return
        when (state) {
            STATE_WALK -> {
                val target = checkNotNull(navigator.findPoint(currentCmd.second)).position
                val position = Vector2(actor.worldX, actor.worldZ)
                val segment = target - lastPosition
                // Arrived once the covered part of the segment reaches its length, or at once for
                // a zero-length segment.
                if (segment.lengthSquared() < 1E-6f || segment.dot(position - lastPosition) / segment.dot(segment) >= 1f) {
                    executeCommand(EVENT_NEXT)
                    return
                }
                approachVelocity(computeTargetVector(position, target).normalize() * moveSpeed, 4f, tickSeconds)
            }
            STATE_WAIT -> {
                remainingMs -= dt
                if (remainingMs <= 0) executeCommand(EVENT_NEXT)
            }
        }
    }

    open fun playAnimation(name: String, loop: Boolean = true, force: Boolean = false): TrackEntry {
        if (name == currentAnim && !force) return animTrack
        animTrack = spine.playAnimation(0, name, loop, force)
        animTrack.setMixDuration(getBlendTime(currentAnim, name))
        animTrack.setTimeScale(speed)
        currentAnim = name
        return animTrack
    }

    /** Velocity moves toward the target at rate a second, then moves the actor. */
    fun approachVelocity(target: Vector2, rate: Float, dt: Float) {
        velocity = velocity + (target - velocity) * min(1f, rate * dt * getAccelFactor())
        if (target.lengthSquared() == 0f && velocity.length() < getMinSpeed()) velocity = Vector2(0f)
        moveBy(velocity)
    }

    /** Adds a world x/z force over dt, damps the velocity, then moves the actor's world x/z. */
    fun applySteering(force: Vector2, damping: Float, dt: Float) {
        velocity = (velocity + force * dt) * exp(-dt * damping)
        actor.worldX += velocity.x * dt
        actor.worldZ += velocity.y * dt
    }

    /** Moves the actor by a local velocity over the current tick. */
    fun moveBy(localVelocity: Vector2) {
        val world = localToWorld(worldToLocal(Vector2(actor.worldX, actor.worldZ)) + localVelocity * tickSeconds)
        actor.worldX = world.x
        actor.worldZ = world.y
    }

    /** World (x, z) to the view's local coordinates. */
    fun worldToLocal(world: Vector2): Vector2 = view.projector.toLocal(Vector3(world.x, 0f, world.y))

    /** Local coordinates on the ground to world (x, z). */
    fun localToWorld(local: Vector2): Vector2 {
        val z = view.projector.depthForY(local.y)
        return Vector2(view.projector.xAtDepth(local.x, z), z)
    }

    protected fun computeTargetVector(from: Vector2, to: Vector2) = worldToLocal(to) - worldToLocal(from)

    companion object {
        const val KIND_WALK = 0
        const val KIND_EVENT = 1
        const val KIND_WAIT = 2
        const val EVENT_NEXT = 2
        const val EVENT_END = 4
        const val STATE_WALK = 1
        const val STATE_WAIT = 3
    }
}
