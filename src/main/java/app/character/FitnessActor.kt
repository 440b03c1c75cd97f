/*
 * Runs one scripted fitness routine for a skeleton creature. doStart fills the base behavior's
 * command queue once: a fixed opening, a random set of workouts for the chosen variant, then a
 * fixed closing. States from 2000 up are handled here and all lower states go to
 * CharacterBehavior. changeState starts the animation for each workout state, and doTick returns
 * to STATE_IDLE when a fixed animation completes or slides the actor along x during the two
 * moonwalk states. duration must be set before start, because doStart copies it into the first
 * command.
 */
package app.character

import app.spine.TrackEntry
import geom.Vector2
import kotlin.random.Random
import math.MathUtil
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineEvent
import skeleton.SkeletonCreature
import thread.ThreadUtils
import yo.lib.mp.gl.landscape.core.LandscapeView

class FitnessActor(obj: SkeletonCreature, view: LandscapeView, container: Container, private val variant: Int) :
    CharacterBehavior(obj, view, container) {
    /**
     * Read once in doStart into the first queued command and then set back to 0, so it must be
     * assigned before the actor starts; FitnessScript gives it a value from 20000 to 39999.
     */
    var duration = 0
    /**
     * Assigned in changeState for states 2014 and 2015 before state is switched, so doTick always
     * finds it set when it reads progress in either moonwalk state.
     */
    lateinit var trackMoonwalk: TrackEntry
    /**
     * One listener instance serves both moonwalk states and is attached anew to each turn track
     * they play.
     */
    private val moonwalkEnd = object : SpineAnimationStateListener {
        override fun complete(e: SpineEvent) = changeState(STATE_IDLE)
    }

    protected override fun doStart() {
        // Point 2 is required, and checkNotNull throws IllegalStateException if the navigator has
        // none; its y becomes world z shifted by 2.
        val start = checkNotNull(navigator.findPoint(2)).position
        actor.worldX = start.x
        actor.worldZ = start.y + 2
        spine.alpha = 0f
        val random = Random(ThreadUtils.seed())
        // Only variant 2 can sneeze, with even odds; the same flag adds one pair before the
        // workouts and a matching pair after state 2003.
        val addSneeze = variant == 2 && random.nextInt(2) == 0
        // The first pair stores duration as it is now, so the reset to 0 after super.doStart does
        // not change the queued value.
        commandQueue.add(Pair(5, duration))
        commandQueue.add(Pair(4, 12))
        commandQueue.add(Pair(4, 8))
        commandQueue.add(Pair(0, 9))
        if (addSneeze) {
            commandQueue.add(Pair(0, 7))
            commandQueue.add(Pair(0, 8))
        }
        // Any other variant number adds no workouts, leaving only the opening and closing
        // commands.
        when (variant) {
            2 -> addVariant2Events()
            1 -> addVariant1Events()
            0 -> addVariant0Events()
        }
        // Names state 2003, the breathing animation, placed after every workout set whatever the
        // variant.
        commandQueue.add(Pair(4, 2003))
        if (addSneeze) {
            commandQueue.add(Pair(0, 7))
            commandQueue.add(Pair(0, 9))
        }
        commandQueue.add(Pair(0, 2))
        commandQueue.add(Pair(4, 7))
        commandQueue.add(Pair(4, 13))
        // The base start runs only once the queue is complete, and duration is cleared afterwards.
        super.doStart()
        duration = 0
    }

    private fun addVariant2Events() {
        // Two of three blocks in random order, none twice; shuffled uses the default Random, not
        // the seeded one below. For example [2, 0] queues 2019, one to three 2020, 2021, then
        // 2004, two to five 2005, 2006.
        val arr = (0..2).shuffled().take(2)
        val random = Random(ThreadUtils.seed())
        for (e in arr) {
            when (e) {
                1 -> {
                    commandQueue.add(Pair(4, 2016))
                    commandQueue.add(Pair(4, 2017))
                    commandQueue.add(Pair(4, 2018))
                }

                2 -> {
                    commandQueue.add(Pair(4, 2019))
                    // The upper bound of nextInt is exclusive, so this gives one to three idle
                    // repeats.
                    for (i in 0 until random.nextInt(1, 4)) {
                        commandQueue.add(Pair(4, 2020))
                    }
                    commandQueue.add(Pair(4, 2021))
                }

                0 -> {
                    commandQueue.add(Pair(4, 2004))
                    for (i in 0 until random.nextInt(2, 6)) {
                        commandQueue.add(Pair(4, 2005))
                    }
                    commandQueue.add(Pair(4, 2006))
                }
            }
        }
    }

    private fun addVariant1Events() {
        // All six blocks run, each once, in shuffled order.
        val arr = (0..5).shuffled()
        val random = Random(ThreadUtils.seed())
        for (e in arr) {
            when (e) {
                0 -> {
                    commandQueue.add(Pair(4, 2000))
                    // Three to six press repetitions between the start 2000 and the finish 2001.
                    for (i in 0 until random.nextInt(3, 7)) {
                        commandQueue.add(Pair(4, 2002))
                    }
                    commandQueue.add(Pair(4, 2001))
                }

                1 -> {
                    commandQueue.add(Pair(4, 2004))
                    for (i in 0 until random.nextInt(2, 6)) {
                        commandQueue.add(Pair(4, 2005))
                    }
                    commandQueue.add(Pair(4, 2006))
                }

                2 -> {
                    commandQueue.add(Pair(4, 2011))
                }

                3 -> {
                    // nextInt(2, 3) can only return 2, so exactly two 2012 entries are queued; the
                    // second is the case the repeat flag in changeState sees.
                    for (i in 0 until random.nextInt(2, 3)) {
                        commandQueue.add(Pair(4, 2012))
                    }
                }

                4 -> {
                    commandQueue.add(Pair(4, 2013))
                }

                5 -> {
                    // 2014 carries x from point 9 toward 70 units further, and 2015 brings it
                    // back.
                    commandQueue.add(Pair(4, 2014))
                    commandQueue.add(Pair(4, 2015))
                }
            }
        }
    }

    private fun addVariant0Events() {
        // Two distinct single workouts out of four, in random order.
        val arr = (0..3).shuffled().take(2)
        for (e in arr) {
            when (e) {
                0 -> {
                    commandQueue.add(Pair(4, 2007))
                }

                1 -> {
                    commandQueue.add(Pair(4, 2008))
                }

                2 -> {
                    commandQueue.add(Pair(4, 2009))
                }

                3 -> {
                    commandQueue.add(Pair(4, 2010))
                }
            }
        }
    }

    /**
     * Left empty so the queue built in doStart is the only source of commands this class adds.
     */
    override fun fillCommandQueue() {
        // do nothing
    }

    protected override fun doTick(timeDelta: Long) {
        if (state < 2000) {
            super.doTick(timeDelta)
            return
        }
        when (state) {
            // Moonwalk: move in step with the animation progress
            2014 -> {
                val moveTo = checkNotNull(navigator.findPoint(9)).position
                val endX = moveTo.add(Vector2(70f, 0f)).x
                val baseX = moveTo.x
                val trackTime = trackMoonwalk.getTrackTime()
                // Progress is elapsed time over elapsed plus remaining track time, then eased; 1 s
                // played with 3 s left gives ease(0.25). Point 9 must exist or checkNotNull
                // throws.
                val t = MathUtil.ease(trackTime / (trackTime + trackMoonwalk.getTrackRemainingTime()))
                val x = MathUtil.lerp(baseX, endX, t)
                actor.worldX = x
            }

            2015 -> {
                val moveTo = checkNotNull(navigator.findPoint(9)).position
                val endX = moveTo.add(Vector2(70f, 0f)).x
                val baseX = moveTo.x
                val trackTime = trackMoonwalk.getTrackTime()
                val t = MathUtil.ease(trackTime / (trackTime + trackMoonwalk.getTrackRemainingTime()))
                // Same progress with the lerp ends swapped, so x runs from point 9 plus 70 back to
                // point 9.
                val x = MathUtil.lerp(endX, baseX, t)
                actor.worldX = x
            }

            // Fixed animations end by handing back to state 4. 2014 and 2015 are not listed here:
            // they end when the turn queued after the moonwalk completes.
            2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2016, 2017, 2018, 2019, 2020, 2021 -> if (animTrack.isComplete()) {
                changeState(STATE_IDLE)
            }
        }
    }

    protected override fun changeState(newState: Int) {
        // Numbers from 2000 up that match no branch below fall through and leave state unchanged.
        if (newState < 2000) {
            super.changeState(newState)
            return
        }
        when (newState) {
            2012 -> {
                // The third argument is true only when this wheel follows another wheel, as in the
                // pair queued by variant 1.
                playAnimation("fitnes/wheel", false, state == 2012)
                velocity = Vector2(0f)
                state = newState
            }

            2013 -> {
                playAnimation("fitnes/sit_up1", false)
                velocity = Vector2(0f)
                state = newState
            }

            2014 -> {
                // Kept so doTick can read how far this track has played.
                trackMoonwalk = playAnimation("fitnes/moon_walk", false)
                val rotationAnimTrack = playAnimation("rotation/rotation", false, true)
                // The turn after the moonwalk hands back to state 4 when it completes.
                rotationAnimTrack.setListener(moonwalkEnd)
                velocity = Vector2(0f)
                state = newState
            }

            2015 -> {
                // Unlike 2014, the moonwalk here is played with the third argument true.
                trackMoonwalk = playAnimation("fitnes/moon_walk", false, true)
                val rotationAnimTrack = playAnimation("rotation/rotation", false, true)
                rotationAnimTrack.setListener(moonwalkEnd)
                state = newState
            }

            2000 -> {
                // Start animations of multi-part workouts zero velocity, while their idle and
                // finish parts, which always follow them in the queue, leave it as is.
                playAnimation("fitnes/press_start", false)
                velocity = Vector2(0f)
                state = newState
            }

            2001 -> {
                playAnimation("fitnes/press_finish", false, true)
                state = newState
            }

            2002 -> {
                playAnimation("fitnes/press_anmation", false, true)
                state = newState
            }

            2003 -> {
                playAnimation("fitnes/breath_after_workout", false, true)
                velocity = Vector2(0f)
                state = newState
            }

            2004 -> {
                playAnimation("fitnes/workout_plank_start", false)
                velocity = Vector2(0f)
                state = newState
            }

            2005 -> {
                playAnimation("fitnes/workout_plank_idle", false, true)
                state = newState
            }

            2006 -> {
                playAnimation("fitnes/workout_plank_finish", false, true)
                state = newState
            }

            2007 -> {
                playAnimation("fitnes/workout_1", false)
                velocity = Vector2(0f)
                state = newState
            }

            2008 -> {
                playAnimation("fitnes/workout_2", false)
                velocity = Vector2(0f)
                state = newState
            }

            2009 -> {
                playAnimation("fitnes/workout_3", false)
                velocity = Vector2(0f)
                state = newState
            }

            2010 -> {
                playAnimation("fitnes/workout_4", false)
                velocity = Vector2(0f)
                state = newState
            }

            2011 -> {
                playAnimation("fitnes/slopes", false)
                velocity = Vector2(0f)
                state = newState
            }

            2016 -> {
                playAnimation("fitnes/lotos_position_start", false)
                velocity = Vector2(0f)
                state = newState
            }

            2017 -> {
                playAnimation("fitnes/lotos_position_idle", false, true)
                state = newState
            }

            2018 -> {
                playAnimation("fitnes/lotos_position_finish", false, true)
                state = newState
            }

            2019 -> {
                playAnimation("fitnes/lotos_face_start", false)
                velocity = Vector2(0f)
                state = newState
            }

            2020 -> {
                playAnimation("fitnes/lotos_face_idle", false, true)
                state = newState
            }

            2021 -> {
                playAnimation("fitnes/lotos_face_finish", false, true)
                state = newState
            }
        }
    }

    protected override fun getRotationAnim(walkAnim: String, looking: Boolean): String? {
        // After the press finish and the breathing animation the generic turn is used; every other
        // walk animation gets the base choice.
        return when (walkAnim) {
            "fitnes/press_finish", "fitnes/breath_after_workout" -> "rotation/rotation"
            else -> super.getRotationAnim(walkAnim, looking)
        }
    }
}
