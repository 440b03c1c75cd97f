/*
 * Places a character hidden at navigator point 2 and queues a fixed stroll, then hands control to
 * CharacterBehavior.doStart. The stroll visits ten navigator points, ending at point 2, and closes
 * with the (4, 7), (5, 2000) and (4, 8) commands.
 */
package app.character

import creature.SkeletonCreature
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.core.LandscapeView

class ScriptedStrollCreature(obj: SkeletonCreature, view: LandscapeView, container: Container) : CharacterBehavior(obj, view, container) {
    override fun doStart() {
        val doorIn = checkNotNull(navigator.findPoint(2)).position
        actor.worldX = doorIn.x
        actor.worldZ = doorIn.y + 2f
        spine.alpha = 0f
        spine.advanceTime(0f)

        commandQueue.add(Pair(4, 12))
        commandQueue.add(Pair(5, 1000))
        commandQueue.add(Pair(4, 8))
        fillCommandQueue()
        super.doStart()
    }

    /**
     * doStart calls this once after the opening commands. Each further call appends another full
     * copy of the tour to the queue.
     */
    override fun fillCommandQueue() {
        commandQueue.add(Pair(0, 9))
        commandQueue.add(Pair(0, 12))
        commandQueue.add(Pair(0, 14))
        commandQueue.add(Pair(0, 15))
        commandQueue.add(Pair(0, 10))
        commandQueue.add(Pair(0, 11))
        commandQueue.add(Pair(0, 13))
        commandQueue.add(Pair(0, 20))
        commandQueue.add(Pair(0, 3))
        commandQueue.add(Pair(0, 2))
        commandQueue.add(Pair(4, 7))
        commandQueue.add(Pair(5, 2000))
        commandQueue.add(Pair(4, 8))
    }
}
