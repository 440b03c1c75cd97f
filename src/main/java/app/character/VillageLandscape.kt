/*
 * Loads the dog, door and old-man Spine skeletons in parallel before the part attaches, then turns
 * each loaded skeleton into a positioned actor in the container once attached. Each load task's
 * finish listener names its skeleton and appends it to the shared items list, and doAfterAttach
 * builds actors from that list by name and then clears it. Button taps start scripts on the old
 * man or dog, while tapping the old man cycles his skin. doDetach disposes the container before
 * the base detach runs.
 */
package app.character

import app.font.FontRegistry
import app.log.Logger
import app.spine.SkeletonLoadTask
import app.spine.SpineDisplayObject
import app.spine.actor.SpineActor
import app.spine.descriptor.SpineActorDescriptor
import app.text.FontSpec
import app.text.TextFactory
import kotlin.random.Random
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorUtil
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart

class VillageLandscape(path: String) : LandscapePart(path) {
    /**
     * Counts taps on the old man; only its value modulo 5 matters.
     */
    private var tick = 0
    /**
     * Filled by the load listeners in whatever order the tasks finish, and emptied by
     * doAfterAttach; entries are matched by name, so their order only affects the order in which
     * children are added.
     */
    private val items = mutableListOf<SpineDisplayObject>()
    /**
     * Assigned only if the old-man skeleton loaded, and read by cycleListener to change skins.
     */
    lateinit var oldman: SpineDisplayObject
    lateinit var oldmanActor: SpineActor
    lateinit var dogActor: SpineActor
    /**
     * Assigned only when the ball is enabled, so it stays uninitialized otherwise.
     */
    lateinit var ball: LandscapeActor


    // Each tap on the old man switches to the next skin
    private val cycleListener = EventListener<RsMotionEvent> {
        // Takes the value before the increment, so taps 1 to 5 pick holiday through normal and tap
        // 6 wraps to holiday; the first tap re-applies the holiday skin set in doAfterAttach.
        val tickMod = tick++ % 5
        val skeleton = oldman.skeleton
        when (tickMod) {
            0 -> skeleton.setSkin("holiday")
            1 -> skeleton.setSkin("naked_flowers")
            2 -> skeleton.setSkin("naked_gray")
            3 -> skeleton.setSkin("naked_strip")
            4 -> skeleton.setSkin("normal")
        }
    }

    /**
     * All three finish listeners are attached with addOnce before the parallel task starts, so
     * each skeleton is added to items once.
     */
    override fun doCreatePreloadTask(): Task? {
        val parallel = ParallelTask()

        val dogLp = SkeletonLoadTask(renderer, "landscape/village2/dog.zip", "dog", arrayOf(
                "dog.skel")).apply {
            onFinishSignal.addOnce(DogLoadListener(this, this@VillageLandscape))
        }
        parallel.add(dogLp)

        // The door and the man load from the same archive with different skeleton files.
        val doorLp = SkeletonLoadTask(renderer, "landscape/village2/oldman.zip", "old_man", arrayOf(
                "door.skel")).apply {
            onFinishSignal.addOnce(DoorLoadListener(this, this@VillageLandscape))
        }
        parallel.add(doorLp)

        val manskelLp = SkeletonLoadTask(renderer, "landscape/village2/oldman.zip", "old_man", arrayOf(
            "man.skel", "fisherman.skel")).apply {
            onFinishSignal.addOnce(OldmanLoadListener(this, this@VillageLandscape))
        }
        parallel.add(manskelLp)

        parallel.start()
        return parallel
    }

    private fun setupButtons() {
        // Throws if the container has no child named buttons or if that child is not a
        // DisplayObjectContainer.
        val buttons = container.getChildByName("buttons") as DisplayObjectContainer

        buttons.getChildByName("house").apply {
            isInteractive = true
            onMotion.listen {
                val e = it as RsMotionEvent
                // Reacts only on pointer-up, and does nothing until the old man's actor exists.
                if (!e.isUp() || !::oldmanActor.isInitialized) return@listen

                oldmanActor.runScript(ScriptedStrollCreature(oldmanActor, view, container))
            }
        }

        buttons.getChildByName("fish").apply {
            isInteractive = true
            onMotion.listen {
                val e = it as RsMotionEvent
                if (!e.isUp() || !::oldmanActor.isInitialized) return@listen

                oldmanActor.runScript(FishermanCreature(oldmanActor, view, container))

            }
        }

        buttons.getChildByName("dog").apply {
            isInteractive = true
            onMotion.listen {
                val e = it as RsMotionEvent
                if (!e.isUp() || !::dogActor.isInitialized) return@listen

                dogActor.runScript(CreatureScriptActor(dogActor, view, container))
            }
        }

        buttons.getChildByName("workout").apply {
            isInteractive = true
            onMotion.listen {
                val e = it as RsMotionEvent
                if (!e.isUp() || !::oldmanActor.isInitialized) return@listen

                // nextInt(3) yields 0, 1 or 2; the yoga button below always passes 2.
                oldmanActor.runScript(FitnessActor(oldmanActor, view, container, Random.nextInt(3)))
            }
        }

        buttons.getChildByName("yoga").apply {
            isInteractive = true
            onMotion.listen {
                val e = it as RsMotionEvent
                if (!e.isUp() || !::oldmanActor.isInitialized) return@listen

                oldmanActor.runScript(FitnessActor(oldmanActor, view, container, 2))
            }
        }
    }

    private fun addBall() {
        val ballMC = Circle().apply {
            color = 0xFFFF00
            setRadius(20f)
            // The text label copies this pivot so the label and the circle line up vertically.
            pivotY = getRadius()
        }
        ball = LandscapeActor(view, ballMC).apply {
            name = "ball"
            isZOrderUpdateEnabled = true
        }

        val fontSpec = FontSpec(FontRegistry.default(), 15)
        with(TextFactory.create(fontSpec)) {
            // The label starts empty, 10 units to the right of the ball's origin.
            setText("")
            x = 10f
            pivotY = ballMC.pivotY
            ball.addChild(this)

        }

        container.addChild(ball)
        // World position is set after the ball joins the container; the z of 210 puts it nearer
        // than the dog (326) and the old man (400).
        ball.worldZ = 210f
        ball.worldX = 0f
        ball.worldY = 0f
    }

    override fun doAfterAttach() {
        super.doAfterAttach()

        ActorUtil.prepareContainer(container)

        // Throws ClassCastException if this part belongs to any landscape other than
        // VillageLandscape2.
        if ((landscape as VillageLandscape2).isBallEnabled()) {
            addBall()
        }

        // Button handlers read oldmanActor and dogActor only on tap, so assigning them in the loop
        // below is early enough; while a failed load leaves one unassigned, its buttons do nothing.
        setupButtons()

        items.forEach { item ->
            val name = item.name ?: return@forEach

            when (name) {
                "oldman" -> {
                    item.setPlaying(true)
                    item.setDefaultMix(0.1f)
                    item.skeleton.setSkin("holiday")
                    item.setSlotColor("hat", floatArrayOf(1.0f, 1.0f, 1.0f, 0f, 0f, 0f, 0f, 0f))
                    item.setSlotColor("hat_1", floatArrayOf(1.0f, 1.0f, 1.0f, 0f, 0f, 0f, 0f, 0f))
                    item.setSlotColor("wite", floatArrayOf(1.0f, 1.0f, 1.0f, 0f, 0f, 0f, 0f, 0f))

                    // Kept so cycleListener can reach the skeleton when the actor is tapped.
                    oldman = item

                    val manDescriptor = SpineActorDescriptor(item)
                    manDescriptor.setAnimation("walk/walk")

                    oldmanActor = SpineActor(view, manDescriptor)
                    oldmanActor.name = item.name
                    oldmanActor.isZOrderUpdateEnabled = true
                    oldmanActor.setScale(0.5f)
                    oldmanActor.worldX = 0f
                    oldmanActor.worldZ = 400f
                    oldmanActor.setup()
                    // Taps on the actor now cycle the skin through cycleListener.
                    oldmanActor.onTap.add(cycleListener)

                    // The old man starts his default script right away; the buttons later replace
                    // it with other scripts.
                    oldmanActor.runScript(OldmanScript(oldmanActor, view, container))

                    container.addChild(oldmanActor)
                }

                "door" -> {
                    val doorDescriptor = SpineActorDescriptor(item)
                    doorDescriptor.setAnimation("idle")

                    val door = SpineActor(view, doorDescriptor)
                    door.name = item.name
                    door.isZOrderUpdateEnabled = true
                    door.setScale(0.85f)
                    door.worldX = -2f
                    door.worldY = -5f
                    door.worldZ = 456f
                    door.setup()

                    door.onMotion.listen {
                        val e = it as RsMotionEvent
                        if (!e.isUp()) return@listen

                        val timeOfDay = context.timeModel.getTimeOfDay()
                        Logger.log("Avoid day activities in the dark: $timeOfDay")
                        Logger.log("TODO: launch a random Oldman script")
                    }

                    container.addChild(door)
                }

                "dog" -> {
                    val dogDescriptor = SpineActorDescriptor(item)
                    dogDescriptor.setAnimation("walk/default")

                    // The dog starts its creature script at once, and the dog button later starts
                    // a fresh instance of the same script.
                    dogActor = SpineActor(view, dogDescriptor).apply {
                        this.name = item.name
                        isZOrderUpdateEnabled = true
                        setScale(0.06f)
                        worldX = -54f
                        worldY = 0f
                        worldZ = 326f
                        setup()

                        runScript(CreatureScriptActor(this, view, container))
                    }

                    container.addChild(dogActor)
                }
            }
        }
        // Emptying the list means a later call finds nothing left to build.
        items.clear()
    }

    override fun doDetach() {
        // The isDisposed check keeps a repeated detach from disposing the container a second time.
        if (!container.isDisposed) {
            container.dispose()
        }
        super.doDetach()
    }

    /**
     * A cancelled or failed load adds nothing, so no dog actor is built and the dog button does
     * nothing. The name it sets is the key doAfterAttach matches, and checkNotNull throws if a
     * successful task has no skeleton.
     */
    private class DogLoadListener(
        private val task: SkeletonLoadTask,
        private val outer: VillageLandscape
    ) : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }

            val skelRes = checkNotNull(task.skeleton)
            skelRes.name = "dog"

            outer.items.add(skelRes)
        }
    }

    /**
     * Same pattern as DogLoadListener, tagging its skeleton as door.
     */
    private class DoorLoadListener(
        private val task: SkeletonLoadTask,
        private val outer: VillageLandscape
    ) : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            val skelRes = checkNotNull(task.skeleton)
            skelRes.name = "door"

            outer.items.add(skelRes)
        }
    }

    /**
     * Same pattern, tagging its skeleton as oldman, the name that leads to the skin cycle and the
     * old man's scripts.
     */
    private class OldmanLoadListener(
        private val task: SkeletonLoadTask,
        private val outer: VillageLandscape
    ) : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (task.isCancelled || !task.isSuccess) {
                return
            }
            val skelRes = checkNotNull(task.skeleton)
            skelRes.name = "oldman"

            outer.items.add(skelRes)
        }
    }
}
