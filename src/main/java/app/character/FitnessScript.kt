/*
 * Keeps a creature busy by running one randomly chosen activity after another as sub-scripts. Each
 * pick draws a duration, then with one chance in three a FitnessActor or FishermanCreature,
 * otherwise a MiniSceneCreature, and the listener starts the next pick whenever the running
 * sub-script reports an event.
 */
package app.character

import kotlin.random.Random
import picker.RandomPicker
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.script.Script
import skeleton.SkeletonCreature
import thread.ThreadUtils
import yo.lib.mp.gl.landscape.core.LandscapeView

class FitnessScript(private val creature: SkeletonCreature, private val view: LandscapeView, private val container: Container) : ActorScript(creature) {
    private val choicePicker = RandomPicker(1)
    private val variantPicker = RandomPicker(1)
    private val workoutPicker = RandomPicker(2)
    private val random = Random(ThreadUtils.seed())
    protected override fun doStart() {
        startRandomActivity()
        super.doStart()
    }

    /**
     * Starts fitness or mini scene sub-script depending on the chance.
     */
    fun startRandomActivity() {
        // From 20000 to 39999, since the upper bound is exclusive; every activity type receives
        // it.
        val duration = random.nextInt(20000, 40000)
        var actor: ActorScript
        // True one time in three; the other two draws go to MiniSceneCreature.
        if (random.nextInt(3) == 0) {
            if (choicePicker.pick(2) == 0) {
                val variant = variantPicker.pick(3)
                actor = FitnessActor(creature, view, container, variant)
                // Set before runSubScript, since FitnessActor copies it into its queue when it
                // starts.
                actor.duration = duration
            } else {
                actor = FishermanCreature(creature, view, container)
                actor.setVariant(duration)
            }
        } else {
            val type = workoutPicker.pick(6)
            actor = MiniSceneCreature(creature, view, container, type)
            actor.setSceneCmd(duration)
        }
        // listener is initialized during construction, and this method runs from doStart or from
        // the listener, so listener is already set here.
        runSubScript(actor, listener)
    }

    private val listener: Script.Listener = object : Script.Listener {
        override fun onEvent(s: Script) {
            // Each event from the running sub-script starts a fresh activity, so the chain never
            // ends on its own.
            startRandomActivity()
        }
    }
}
