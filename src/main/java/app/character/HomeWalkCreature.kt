/*
 * Extends CreatureBase with walking between navigator points and the home door clips.
 * executeCommand handles ids from 1000 upward. Ids 1000 and 1003 reload a skeleton, and 1001 and
 * 1002 play home_in or home_out on both the character and the container's "door" child. When state
 * is 1 after setCurrentCmdId, executeCommand instead records the start of a walk to the navigator
 * point named in currentCmd. In state 1, doTick steers toward that point, picks a walk clip from
 * the heading angle, and sends EVENT_NEXT once the point is reached or passed. In 1001 and 1002 it
 * moves and fades the character. playAnimation keeps the running track when the same clip is asked
 * for again.
 */
package app.character

import creature.SkeletonCreature
import geom.Vector2
import kotlin.math.min
import math.MathUtil
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import app.spine.TrackEntry
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class HomeWalkCreature(skelCreature: SkeletonCreature, view: LandscapeView, container: Container) : CreatureBase(skelCreature, view, container) {
    /**
     * The cast throws ClassCastException if the actor's content is not a SpineObject.
     */
    protected val displaySpine = actor.content as SpineObject
    /**
     * doTick uses this value as follows: 1 chooses walk clips by heading, 2 waits for the track to
     * complete and then replays it reversed, and 3 runs that reversed clip until 0.3 of its time
     * is left.
     */
    private var walkState = 1

    /**
     * Set to 4 while the heading has offset.y > -0.1 or an angle below 11°, and to 3 otherwise. A
     * change from 4 to 3 triggers the rotation clip.
     */
    private var turnState = 4

    /**
     * With speed 1.3 the reversed clip runs at a time scale of 1.3 × 1.5 = 1.95.
     */
    private val reverseSpeedFactor = 1.5f

    override val speed = 1.3f


    override fun executeCommand(cmd: Int, t: Int) {
        if (cmd < 1000) {
            super.executeCommand(cmd, t)
            return
        }

        val cs = state
        setCurrentCmdId(cmd)
        setCommandTime(t)
        if (state != 1) {
            when (state) {
                1000 -> {
                    currentAnim = ""
                    spine.reloadSkeleton("fisherman")
                    playAnimation("walk/walk")
                    changeState(cs)
                }

                1001 -> {
                    direction = 1
                    animTrack = spine.playAnimation(0, "home_in", false, false)
                    animTrack.setMixDuration(0.3f)
                    animTrack.setTimeScale(speed)
                    // The door clip is skipped when the container has no child named "door".
                    findDoor()?.playAnimation(0, "open_home_in", false, false)?.setTimeScale(speed)
                }

                1002 -> {
                    direction = 2
                    // Unlike home_in, this clip is set directly on the animation state with no
                    // mix, so it cuts in at once.
                    animTrack = spine.animationState.setAnimation(0, "home_out", false)
                    animTrack.setMixDuration(0f)
                    animTrack.setTimeScale(speed)
                    findDoor()?.playAnimation(0, "open_home_out", false, false)?.setTimeScale(speed)
                }

                1003 -> {
                    currentAnim = ""
                    spine.reloadSkeleton("village2/man.skel")
                    playAnimation("walk/walk")
                    changeState(cs)
                }
            }
        } else {
            // Only pairs whose first value is 0 are walks; their second value is the navigator
            // point to reach.
            if (currentCmd.first != 0) return

            // lastPosition is the start of the segment that doTick projects onto. The !! throws if
            // the point is missing.
            lastPosition = Vector2(actor.worldX, actor.worldZ)
            val targetPos = navigator.findPoint(currentCmd.second)!!.position
            computeTargetVector(lastPosition, targetPos)
            walkState = 1
        }
    }

    override fun doTick(dt: Long) {
        // States below 1000 other than 1 go to CreatureBase; state 1 is walking and is handled
        // here.
        if (state < 1000 && state != 1) {
            super.doTick(dt)
            return
        }
        val dtS = dt * 0.001f
        run {
            when (state) {
                1 -> {
                    if (currentCmd.first != 0) return@run

                    val position = Vector2(actor.worldX, actor.worldZ)
                    val targetPos = navigator.findPoint(currentCmd.second)!!.position
                    val d = targetPos.sub(lastPosition)
                    // Projection of the position onto the segment from lastPosition to the target, as
                    // a fraction of its length. For start (0,0), target (10,0) and position
                    // (12,1), this gives 120/100 = 1.2, so the target has been passed.
                    val stopScale = d.dot(position.sub(lastPosition)) / d.dot(d)
                    val offset = computeTargetVector(lastPosition, targetPos).normalize()
                    // radians to degrees
                    val targetAngle = offset.angle() * 57.295776f
                    val prevTurnState = turnState
                    turnState = if (offset.y > -0.1f || targetAngle < 11f) 4 else 3
                    // For a zero-length segment, d.dot(d) is 0, so stopScale is NaN and never >=
                    // 1. The length test is what ends that walk.
                    if (stopScale >= 1f || d.length() < 0.000001f) {
                        executeCommand(EVENT_NEXT)
                        // This return leaves doTick itself, because run is inline, and skips
                        // steering for this tick.
                        return
                    }

                    // The desired velocity points at the target with magnitude 100.
                    applySteering(targetPos.sub(position).normalize().mult(100f), 2f, dtS)
                    when (walkState) {
                        2 -> {
                            if (animTrack.isComplete()) {
                                walkState = 3
                                // The finished track replays reversed at 1.5× speed with no mix;
                                // walking resumes once the track's remaining time drops to 0.3.
                                animTrack = spine.playAnimation(0, currentAnim, false, false)
                                animTrack.setMixDuration(0.0f)
                                animTrack.setReverse(true)
                                animTrack.setTimeScale(speed * reverseSpeedFactor)
                                // The skeleton is mirrored (scaleX -1) unless direction is 1.
                                spine.skeleton.setScaleX(if (direction != 1) -1.0f else 1.0f)
                            }
                        }

                        3 -> {
                            if (animTrack.getTrackRemainingTime() <= 0.3f) walkState = 1
                        }

                        1 -> {
                            val walkAnim =
                                if (direction == 1) "walk_normal" else "walk_flip"
                            var anim = walkAnim
                            if (state == 1) {
                                // Heading bands while offset.y > -0.1: below 11° plain walk, below
                                // 33° diagonal_walk_22, below 67° diagonal_walk_45, otherwise
                                // walk_face. For example, 40° picks diagonal_walk_45.
                                if (offset.y > -0.1f) {
                                    anim = when {
                                        targetAngle < 11f -> walkAnim
                                        targetAngle < 33f -> "walk/diagonal_walk_22"
                                        targetAngle < 67f -> "walk/diagonal_walk_45"
                                        else -> "walk/walk_face"
                                    }
                                    playAnimation(anim)
                                } else {
                                    // When the heading first drops into turnState 3, the 22°
                                    // rotation clip plays once without looping. The walk clip is
                                    // left alone until that rotation completes.
                                    if (turnState == 3 && prevTurnState == 4) {
                                        playAnimation("rotation/rotation_22_to_from_22", false)
                                    } else if (currentAnim == "rotation/rotation_22_to_from_22" && !animTrack.isComplete()) {
                                        //ignore
                                    } else {
                                        anim = if (targetAngle < 11f) {
                                            walkAnim
                                        } else if (targetAngle < 33f) {
                                            "walk/diagonal_walk_from_22"
                                        } else if (targetAngle < 67f) {
                                            "walk/diagonal_walk_from_45"
                                        } else {
                                            "walk/walk_back"
                                        }
                                        playAnimation(anim)
                                    }
                                }
                            }
                        }
                    }
                }

                // Command 1000 has finished its work in executeCommand, so this tick only
                // advances.
                1000 -> executeCommand(EVENT_NEXT)
                1001 -> {
                    // During the first second of home_in, the position is lerped toward the door
                    // point by the track time, and the leftover velocity shrinks as (1 - t). After
                    // that, z is pinned and alpha falls as track time passes 5.4333. At 6.0 s, t =
                    // 0.5667 and alpha = 0.4333.
                    if (animTrack.getTrackTime() > 1f) {
                        val t = min((animTrack.getTrackTime() - 6.4333334f + 1f) / 1f, 1f)
                        spine.alpha = 1f - t
                        actor.worldZ = 457f
                    } else {
                        val doorDirection = checkNotNull(navigator.findPoint(2)).position
                        val t = animTrack.getTrackTime()
                        actor.worldX = MathUtil.lerp(actor.worldX, doorDirection.x, t)
                        actor.worldZ = MathUtil.lerp(actor.worldZ, doorDirection.y, t)
                        moveBy(velocity.mult(1f - t))
                    }
                    if (animTrack.isComplete()) executeCommand(EVENT_NEXT)
                }

                1002 -> {
                    // Alpha ramps from 0 at 0.2 s to 1 at 0.7 s; at 0.45 s it is 0.5. After 1 s, z
                    // is pinned to 455.
                    spine.alpha = min((animTrack.getTrackTime() - 0.2f) / 0.5f, 1f)
                    if (animTrack.getTrackTime() > 1f) {
                        actor.worldZ = 455f
                    }
                    if (animTrack.isComplete()) executeCommand(EVENT_NEXT)
                }

                else -> super.doTick(dt)
            }
        }

    }

    override fun handleCommand(cmd: Pair<Int, Int>, time: Int) {
        if (cmd.first < 1000) {
            super.handleCommand(cmd, time)
            return
        }
        // Ids 1000 and above other than 1001 and 1003 are ignored here.
        when (cmd.first) {
            1001 -> {
                setCurrentCmdId(time)

                executeCommand(1000)
            }

            1003 -> {
                // A second value of 1 gives direction 2; any other value gives direction 1.
                direction = if (cmd.second == 1) 2 else 1
                setCurrentCmdId(time)
                executeCommand(EVENT_NEXT)
            }
        }
    }

    /**
     * Returns the running track untouched when the name matches currentAnim and force is false.
     * Otherwise the mix is 0.3 when leaving a rotation clip, 0 when entering walk_back or
     * walk_face, and 0.9 in all other cases. The rotation test is checked first, so rotation to
     * walk_back uses 0.3.
     */
    override fun playAnimation(name: String, loop: Boolean, force: Boolean): TrackEntry {
        val doReset = name != currentAnim || force
        if (!doReset) return animTrack
        animTrack = spine.playAnimation(0, name, loop, force)
        var mixValue = 0.9f
        if (currentAnim.contains("rotation/rotation")) mixValue = 0.3f
        else if (name.contains("walk_back") || name.contains("walk_face")) mixValue = 0.0f
        animTrack.setMixDuration(mixValue)
        animTrack.setTimeScale(speed)
        currentAnim = name
        return animTrack
    }

    /**
     * Returns null when there is no "door" child; a door whose content is not a SpineObject makes
     * the cast throw.
     */
    private fun findDoor(): SpineObject? {
        return (findDoorActor()?.content as SpineObject?)
    }

    private fun findDoorActor(): SkeletonCreature? {
        return container.getChildByNameOrNull("door") as SkeletonCreature?
    }
}
