/*
 * Drives a skeleton creature through a randomly planned walk by filling the base class's action
 * queue with pairs and reacting to custom commands numbered from 1000 up. doStart picks one of
 * three entrances, fills the opening actions and then calls the base start. planActions, when
 * called, appends a random route of 5 to 9 hops and an exit. executeCommand starts each custom
 * command's animation and resets its timers. doTick then advances that command every frame, either
 * steering velocity or placing the actor directly, until its clip or timed script ends and it
 * issues EVENT_NEXT. Commands below 1000 go to CreatureBase in both methods.
 */
package app.character

import geom.Vector2
import math.MathUtil
import rs.lib.mp.pixi.Container
import skeleton.SkeletonCreature
import app.spine.TrackEntry
import thread.ThreadUtils
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.exp
import kotlin.math.pow
import kotlin.random.Random

class WalkingCreature(
    skelCreature: SkeletonCreature,
    view: LandscapeView,
    container: Container,
    private val variant: Int
) : CreatureBase(skelCreature, view, container) {
    /**
     * Seconds into the current timed command. For 1000 it is derived from the track's remaining
     * time rather than accumulated.
     */
    private var elapsed = 0f
    /**
     * Length of the current command: the turn clip's remaining time for 1000, or the sum built by
     * playScriptAnimation for 1002 to 1004.
     */
    private var duration = 0f
    /**
     * Local-space start of the interpolated entrance moves 1002 and 1004.
     */
    private var startPos = Vector2(0f)

    /**
     * World point where the 1002 run ends; it is converted with worldToLocal at each use.
     */
    private val targetPos = Vector2(-261f, 390f)
    private val minSpeed = 1f
    private val maxSpeed = 1f
    private val accelFactor = 1f
    /**
     * walkSpeed and runSpeed are applied with setMoveSpeed, and getAnimationSpeed reports them for
     * the matching looping clip.
     */
    private val walkSpeed = 100f
    private val runSpeed = 220f
    private val turnDuration = 2f

    /**
     * Reads the clip on track 0 and returns the walk or run speed while one of the two default
     * loops is playing, otherwise 0. The idle commands use this to decide whether to keep a
     * horizontal target speed.
     */
    private fun getAnimationSpeed(): Float {
        val name = spine.animationState.getCurrent(0)?.getAnimationName()
        return when (name) {
            "walk/default" -> walkSpeed
            "run/default" -> runSpeed
            else -> 0f
        }
    }

    /**
     * Events below 1000 go to CreatureBase. For custom events the id and time are stored first.
     * The branch keyed by state then starts that command's clip and resets elapsed and duration
     * wherever doTick times the command.
     */
    override fun executeCommand(event: Int, variant: Int) {
        if (event < 1000) {
            super.executeCommand(event, variant)
            return
        }

        setCurrentCmdId(event)
        setCommandTime(variant)

        when (state) {
            1000 -> {
                // Plays the turn clip for the current motion, for example walk/turn. Its remaining
                // time becomes duration, so doTick can map the turn onto progress from 0 to 1.
                playAnimation("${getMotionName()}/turn", false)
                duration = animTrack.getTrackRemainingTime()
                elapsed = 0f
            }
            1002 -> {
                duration = 0f
                elapsed = 0f
                // Queues the whole entrance chain: one start, 5 runs, one end, 8 walks and a turn.
                // That is 16 clips, and their remaining times sum into duration.
                playScriptAnimation("entrance_script/start_run", 0)
                repeat(5) {
                    playScriptAnimation("entrance_script/run", 0)
                }
                playScriptAnimation("entrance_script/end_run", 0)
                repeat(8) {
                    playScriptAnimation("entrance_script/walking", 0)
                }
                playScriptAnimation("entrance_script/turn_walking_start", 0)
                // This velocity covers the distance from start to target in duration/speed.
                // Example: 400 units with duration 4 at speed 1 gives 100 per time unit. doTick
                // only follows it once progress passes 0.9, where it decays.
                startPos = worldToLocal(checkNotNull(navigator.findPoint(10)).position)
                velocity = worldToLocal(targetPos).subtract(startPos).divide(duration / speed)
            }
            1003 -> {
                // With a single clip, duration equals that clip's remaining time, so doTick simply
                // waits it out.
                duration = 0f
                elapsed = 0f
                playScriptAnimation("entrance_script/turn_walking_passive_movement", 1)
            }
            1004 -> {
                duration = 0f
                elapsed = 0f
                // Starts from the actor's current position rather than from point 10.
                startPos = worldToLocal(Vector2(actor.worldX, actor.worldZ))
                playScriptAnimation("entrance_script/turn_walking_end", 2)
                playScriptAnimation("entrance_script/turn_start_run_profile", 2)
            }
            1005 -> {
                // Returns to walking by playing run/end and setting the walk motion and speed. The
                // 1005 tick then approaches that speed at rate 4.
                playAnimation("run/end", false, true)
                setMotionName("walk")
                setMoveSpeed(walkSpeed)
            }
            1019 -> playAnimation("idle/walking_on_hind_legs", false, true)
            1006 -> {
                // The motion and speed are set before the clip, so getMoveSpeed in the tick
                // already returns the run speed.
                setMotionName("run")
                setMoveSpeed(runSpeed)
                playAnimation("run/start", false, true)
            }
            1007 -> playAnimation("jump/default", false, true)
            1008 -> playAnimation("idle/peeing", false, true)
            1009 -> playAnimation("idle/seat", false, true)
            1010 -> playAnimation("idle/scratching_behind_the_ear", false, true)
            1011 -> {
                // The idles that zero velocity stop the creature at once. The other idles let
                // doTick ease it toward the target.
                velocity = Vector2(0f)
                playAnimation("idle/getting_up", false, true)
            }
            1014 -> {
                velocity = Vector2(0f)
                playAnimation("idle/be_friends", false, true)
            }
            1015 -> playAnimation("idle/digs", false, true)
            1016 -> playAnimation("idle/digs_active", false, true)
            1017 -> {
                velocity = Vector2(0f)
                playAnimation("idle/howls", false, true)
            }
            1018 -> {
                velocity = Vector2(0f)
                playAnimation("idle/lie_down", false, true)
            }
        }
    }

    override fun planActions() {
        // Uses a fresh generator seeded with the current time. The opening choice sets pos, an
        // index into pickRandomAction's positionDelta: 3 after a jump, 1 after peeing, and 2 after
        // the seat sequence, which matches point 23 at index 2.
        val rnd = Random(ThreadUtils.currentTimeMillis())
        var pos = 3
        // Local direction with the same coding as the field: 2 moves toward higher indices and 1
        // toward lower ones. It shadows the class's state property.
        var state = 2
        when (rnd.nextInt(3)) {
            0 -> {
                getActions().add(Pair(1, 1007))
                getActions().add(Pair(1, 1005))
                pos = 3
            }
            1 -> {
                getActions().add(Pair(1, 1005))
                getActions().add(Pair(1, 1008))
                pos = 1
            }
            2 -> {
                getActions().add(Pair(1, 1005))
                getActions().add(Pair(0, 23))
                getActions().add(Pair(1, 1009))
                getActions().add(Pair(1, 1010))
                getActions().add(Pair(1, 1011))
                pos = 2
            }
            else -> pos = 1
        }
        // nextInt(5, 10) gives 5 to 9 hops. Each hop appends its actions and returns the new index
        // and direction.
        val n = rnd.nextInt(5, 10)
        for (i in 0 until n) {
            val result = pickRandomAction(pos, state, rnd)
            pos = result.first
            state = result.second
        }
        // Exit: run, reach the end index in the current direction (point 21 at index 4, point 5 at
        // index 0) unless already there, then go to 22 or 24, where the side entrances in doStart
        // spawn. Example: direction 2 at index 2 adds 21, then 22.
        getActions().add(Pair(1, 1006))
        if (state == 2) {
            if (pos < 4) {
                getActions().add(Pair(0, 21))
            }
            getActions().add(Pair(0, 22))
        } else {
            if (pos > 0) {
                getActions().add(Pair(0, 5))
            }
            getActions().add(Pair(0, 24))
        }
        // Closes with a kind-2 pair carrying variant and a kind-1 pair with value 4, which is
        // outside the custom range handled here.
        getActions().add(Pair(2, variant))
        getActions().add(Pair(1, 4))
    }

    /**
     * Adds the clip's remaining time to duration, so consecutive calls build the total length of a
     * scripted sequence.
     */
    fun playScriptAnimation(name: String, pos: Int): TrackEntry {
        val e = playAnimation(name, false, true)
        duration += e.getTrackRemainingTime()
        return e
    }

    /**
     * Chooses the next stop among five indices whose point ids are in positionDelta. It appends a
     * turn if the heading flips, then one of eight random behaviours, then the move to the chosen
     * point. It returns the new index and direction.
     */
    fun pickRandomAction(position: Int, direction: Int, rnd: Random): Pair<Int, Int> {
        val minPos = 0
        val maxPos = 4
        val positionDelta = intArrayOf(5, 0, 23, 1, 21)

        var nextPos = position

        // Rerolls until the pick lies ahead in the current direction. At an end, or with any other
        // direction value, any different index is accepted. Example: index 1 heading 2 can land on
        // 2, 3 or 4.
        when {
            direction == 2 && position < maxPos -> while (nextPos <= position) {
                nextPos = rnd.nextInt(positionDelta.size)
            }
            direction == 1 && position > minPos -> while (nextPos >= position) {
                nextPos = rnd.nextInt(positionDelta.size)
            }
            else -> while (nextPos == position) {
                nextPos = rnd.nextInt(positionDelta.size)
            }
        }

        // Moving to a higher index means direction 2 and moving lower means 1. A change enqueues
        // turn command 1000 before the behaviour.
        var nextDirection = if (nextPos > position) 2 else 1

        if (nextDirection != direction)
            getActions().add(Pair(1, 1000))

        when (rnd.nextInt(8)) {
            0 -> {
                // The jump happens only at an end. It replaces the pick with 3 from index 0 or 1
                // from index 4. The recomputed direction equals the earlier one, because any pick
                // from an end already points inward, so the turn decision stays valid.
                if (position == minPos || position == maxPos) {
                    getActions().add(Pair(1, 1007))
                    getActions().add(Pair(1, 1005))
                    nextPos = when(position) {
                        minPos -> 3
                        maxPos -> 1
                        else -> nextPos
                    }

                    nextDirection = if (nextPos > position) 2 else 1
                }
            }
            1 -> {
                getActions().add(Pair(1, 1008))
            }
            // Sit, scratch, then get up, separated by kind-2 pairs with random values from 100 to
            // 1199.
            2 -> {
                getActions().add(Pair(1, 1009))
                getActions().add(Pair(2, rnd.nextInt(100, 1200)))
                getActions().add(Pair(1, 1010))
                getActions().add(Pair(2, rnd.nextInt(100, 1200)))
                getActions().add(Pair(1, 1011))
            }
            // Same sit-then-get-up pattern as case 2, with lie_down, be_friends or howls in the
            // middle and values from 100 to 1999.
            3 -> {
                getActions().add(Pair(1, 1009))
                getActions().add(Pair(2, rnd.nextInt(100, 2000)))
                getActions().add(Pair(1, 1018))
                getActions().add(Pair(2, rnd.nextInt(100, 2000)))
                getActions().add(Pair(1, 1011))
            }
            4 -> {
                getActions().add(Pair(1, 1009))
                getActions().add(Pair(2, rnd.nextInt(100, 2000)))
                getActions().add(Pair(1, 1014))
                getActions().add(Pair(2, rnd.nextInt(100, 2000)))
                getActions().add(Pair(1, 1011))
            }
            5 -> {
                // Digs, digs_active, or both in that order.
                when (rnd.nextInt(3)) {
                    0 -> {
                        getActions().add(Pair(1, 1015))
                    }
                    1 -> {
                        getActions().add(Pair(1, 1016))
                    }
                    2 -> {
                        getActions().add(Pair(1, 1015))
                        getActions().add(Pair(1, 1016))
                    }
                }
            }
            6 -> {
                getActions().add(Pair(1, 1009))
                getActions().add(Pair(2, rnd.nextInt(100, 2000)))
                getActions().add(Pair(1, 1017))
                getActions().add(Pair(2, rnd.nextInt(100, 2000)))
                getActions().add(Pair(1, 1011))
            }
            7 -> {
                getActions().add(Pair(1, 1019))
            }
        }
        // The move is appended last, after any turn and behaviour, as a kind-0 pair with the point
        // id at nextPos.
        getActions().add(Pair(0, positionDelta[nextPos]))

        return Pair(nextPos, nextDirection)
    }

    override fun doStart() {
        // Resets the tracks, skin and action queue before choosing one of three starts, so nothing
        // from a previous run remains queued.
        setActive(true)
        spine.animationState.clearTracks()
        spine.skeleton.setSkin("")
        getActions().clear()

        val rnd = Random(ThreadUtils.currentTimeMillis())
        when (rnd.nextInt(3)) {
            0 -> { // entrance script
                // Enters at point 10 facing direction 2, with the skeleton unmirrored, and queues
                // 1002 to 1004. The run motion is set so that later commands start from running.
                var pos = checkNotNull(navigator.findPoint(10)).position
                actor.worldX = pos.x
                actor.worldZ = pos.y
                direction = 2
                spine.skeleton.setScaleX(1f)

                getActions().add(Pair(1, 1002))
                getActions().add(Pair(1, 1003))
                getActions().add(Pair(1, 1004))
                setMotionName("run")
                setMoveSpeed(runSpeed)
            }
            1 -> { // left motion
                // Spawns at point 22 facing direction 1 with the skeleton mirrored. It runs
                // through points 21, 1 and 0, then turns.
                var pos = checkNotNull(navigator.findPoint(22)).position
                actor.worldX = pos.x
                actor.worldZ = pos.y
                direction = 1
                spine.skeleton.setScaleX(if (direction == 1) -1f else 1f)
                setMotionName("run")
                setMoveSpeed(runSpeed)
                getActions().add(Pair(0, 21))
                getActions().add(Pair(0, 1))
                getActions().add(Pair(0, 0))

                getActions().add(Pair(1, 1000))
            }
            2 -> { // right motion
                // Spawns at point 24 facing direction 2 and runs to point 5.
                val pos = checkNotNull(navigator.findPoint(24)).position
                actor.worldX = pos.x
                actor.worldZ = pos.y
                direction = 2
                spine.skeleton.setScaleX(if (direction == 1) -1f else 1f)
                setMotionName("run")
                setMoveSpeed(runSpeed)
                getActions().add(Pair(0, 5))
            }
        }

        // Called last, so the base start sees the queue and pose set above.
        super.doStart()
    }

    override fun doTick(timeMs: Long) {
        // Base ticking handles states below 1000. Custom states are advanced here, with timeMs
        // scaled by 0.001 into dt.
        if (state < 1000) {
            super.doTick(timeMs)
            return
        }

        val dt = timeMs * 0.001f
        when (state) {
            1000 -> {
                // Progress comes from how much of the turn clip has played, so it follows the
                // animation even when ticks are uneven.
                elapsed = duration - animTrack.getTrackRemainingTime()
                val scaleX = if (direction == 2) 1f else -1f
                val p = MathUtil.clamp01(elapsed / duration)
                // Target is the move speed along the facing, rotated by p*180*scaleX and
                // multiplied by (0.16, 0.36). While p is in [0.5, 0.85) the multiplier becomes
                // (2.56, 0.36). approachVelocity blends toward this target at rate 4.
                val bodyScaleY = if (p >= 0.5f && p < 0.85f) 1f else 0f
                approachVelocity(Vector2(getMoveSpeed() * scaleX, 0f).rotate(p * 180f * scaleX).multiply(Vector2((bodyScaleY * 15f + 1f) * 0.16f, 0.36f)), 4f, dt)
                // When the clip completes, the heading flips and the skeleton is mirrored to match
                // before moving on.
                if (animTrack.isComplete()) {
                    direction = if (direction == 2) 1 else 2
                    spine.skeleton.setScaleX(if (direction == 1) -1f else 1f)
                    executeCommand(EVENT_NEXT)
                }
            }
            1002 -> { // entrance script
                elapsed += dt
                // p is elapsed*speed over the summed clip length, clamped to 1. Up to 0.9 the
                // position is interpolated, with x eased by p^1.9 and y by p^2. At p = 0.5, x has
                // covered about 27% of the way and y 25%.
                val p = MathUtil.clamp01(elapsed * speed / duration)
                val targetLocal = worldToLocal(targetPos)
                // Past 0.9 the actor coasts on velocity, which shrinks by exp(-2dt) each tick,
                // about 2% per tick at dt 0.01.
                if (p > 0.9f) {
                    velocity = velocity.scale(exp(-dt * 2f))
                    val current = worldToLocal(Vector2(actor.worldX, actor.worldZ)).add(velocity.scale(dt))
                    val c = localToWorld(current).copy()
                    actor.worldX = c.x
                    actor.worldZ = c.y
                } else {
                    val c = localToWorld(Vector2(
                        MathUtil.lerp(startPos.x, targetLocal.x, p.pow(1.9f)),
                        MathUtil.lerp(startPos.y, targetLocal.y, p * p)
                    )).copy()
                    actor.worldX = c.x
                    actor.worldZ = c.y
                }

                // Because p is clamped, this fires once elapsed*speed reaches duration.
                if (p >= 1f) executeCommand(EVENT_NEXT)
            }
            1003 -> { // entrance script
                elapsed += dt
                val p = MathUtil.clamp01(elapsed * speed / duration)
                if (p >= 1f) executeCommand(EVENT_NEXT)
            }
            1004 -> { // entrance script
                elapsed += dt
                val p = MathUtil.clamp01(elapsed * speed / duration)
                // Uses the same easing as 1002, from the captured startPos to point 0, which is
                // looked up on every tick.
                val targetLocal = worldToLocal(checkNotNull(navigator.findPoint(0)).position)
                val c = localToWorld(Vector2(
                    MathUtil.lerp(startPos.x, targetLocal.x, p.pow(1.9f)),
                    MathUtil.lerp(startPos.y, targetLocal.y, p * p)
                )).copy()
                actor.worldX = c.x
                actor.worldZ = c.y

                // direction and velocity are set after the EVENT_NEXT call returns. They override
                // whatever the next command assigned and leave the creature heading in direction 2
                // at speed 140.
                if (p >= 1f) {
                    executeCommand(EVENT_NEXT)
                    direction = 2
                    velocity = Vector2(140f, 0f)
                }
            }
            // Walk-end and the hind-legs idle approach the move speed along the facing at rate 4.
            // 1006 uses rate 2, and 1007 uses a fixed 200.
            1005, 1019 -> {
                val scaleX = if (direction == 2) 1f else -1f
                approachVelocity(Vector2(getMoveSpeed() * scaleX, 0f), 4f, dt)
                if (animTrack.isComplete()) {
                    executeCommand(EVENT_NEXT)
                }
            }
            1006 -> {
                val scaleX = if (direction == 2) 1f else -1f
                approachVelocity(Vector2(getMoveSpeed() * scaleX, 0f), 2f, dt)
                if (animTrack.isComplete()) {
                    executeCommand(EVENT_NEXT)
                }
            }
            1007 -> {
                val scaleX = if (direction == 2) 1f else -1f
                approachVelocity(Vector2(scaleX * 200f, 0f), 2f, dt)
                if (animTrack.isComplete()) {
                    executeCommand(EVENT_NEXT)
                }
            }
            1008, 1009, 1010, 1011, 1014, 1015, 1016, 1017, 1018 -> {
                val scaleX = if (direction == 2) 1f else -1f
                val extra = getAnimationSpeed()
                // This local duration shadows the field. While a locomotion loop is on track 0,
                // the target is its speed with getTurnDuration (2) as approachVelocity's third
                // argument. Otherwise the target is 0 with 4.
                val duration = if (extra > 0f) getTurnDuration() else 4f

                approachVelocity(Vector2(extra * scaleX, 0f), duration, dt)
                if (animTrack.isComplete()) {
                    executeCommand(EVENT_NEXT)
                }
            }
        }
    }

    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0f
        }
        return 0f
    }

    /**
     * These four getters return the fixed fields above. minSpeed, maxSpeed and accelFactor are all
     * 1.
     */
    override fun getAccelFactor(): Float {
        return this.accelFactor;
    }

    override fun getMaxSpeed(): Float {
        return this.maxSpeed;
    }

    override fun getTurnDuration(): Float {
        return this.turnDuration
    }

    override fun getMinSpeed(): Float {
        return this.minSpeed;
    }
}
