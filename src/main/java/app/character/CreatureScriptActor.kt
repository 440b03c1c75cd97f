/*
 * Keeps a creature cycling through walking routines. doStart launches a WalkingCreature sub-script
 * before calling the base start. The listener is registered with each sub-script, and its onEvent
 * launches a fresh one. Every run gets a variant from 25000 to 34999, drawn from a generator
 * seeded with the current time.
 */
package app.character

import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.script.Script
import skeleton.SkeletonCreature
import thread.ThreadUtils
import yo.lib.mp.gl.landscape.core.LandscapeView

class CreatureScriptActor(
    private val skelCreature: SkeletonCreature,
    private val view: LandscapeView,
    private val container: Container
): ActorScript(skelCreature) {
    private val listener = object : Script.Callback {
        override fun onEvent(e: Script) {
            runWalkScript()
        }
    }

    fun runWalkScript() {
        val rnd = Random(ThreadUtils.currentTimeMillis())
        val script = WalkingCreature(
            skelCreature,
            this.view,
            container,
            variant = rnd.nextInt(25_000, 35_000)
        )
        runSubScript(script, listener)
    }

    override fun doStart() {
        runWalkScript()

        super.doStart()
    }
}
