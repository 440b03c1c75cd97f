// Stand-in for the native Spine runtime behind the app's JNI bindings. It keeps real state per
// handle and pointer: skeletons (skin, attachments, slot colours, scale), animation data (mixes)
// and animation states with tracks of entries that update() advances, completes and replaces.
// Of the skeleton data it reads only clip lengths: a line "name seconds" in a .skel file gives that
// clip its length; other lines are skipped, and every other clip lasts ANIMATION_SECONDS. Loaded
// lengths are kept by atlas path and skeleton name (without folder or .skel), so copies and
// setSkeleton find them. Bounds are a fixed box.
package core

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.spine.SpineAnimationStateListener
import rs.lib.mp.spine.SpineEvent

object NativeLibrary {
    private val skeletonApi = NativeSkeletonApi()

    fun getSkeletonApi() = skeletonApi
}

class NativeSkeletonApi {
    private val bindings = SpineBindings()

    fun getBindings() = bindings
}

class SpineBindings {
    class SkeletonData(val path: String) {
        var skin: String? = null
        var scaleX = 1f
        val attachments = mutableMapOf<String, String>()
        val slotColors = mutableMapOf<String, FloatArray>()
    }

    class AnimData(val clipSeconds: Map<String, Float>) {
        var defaultMix = 0f
        val mixes = mutableMapOf<Pair<String, String>, Float>()
    }

    class Entry(val name: String, val loop: Boolean, val delay: Float, val duration: Float) {
        var trackTime = 0f
        var timeScale = 1f
        var alpha = 1f
        var mixDuration = 0f
        var reverse = false
        var isComplete = false
        var passes = 0
        var listener: SpineAnimationStateListener? = null
    }

    class AnimState(val data: AnimData) {
        val tracks = mutableMapOf<Int, MutableList<Long>>()
        var listener: SpineAnimationStateListener? = null
    }

    class Instance(val path: String, var skeleton: Long, var state: Long, var data: Long) {
        var multiply = floatArrayOf(1f, 1f, 1f, 1f)
        var add = floatArrayOf(0f, 0f, 0f, 0f)
        var drawCount = 0
        var lastTextureId = -1
    }

    private val objects = mutableMapOf<Long, Any>()
    private val instances = mutableMapOf<Int, Instance>()
    private val clipSeconds = mutableMapOf<String, Map<String, Float>>()
    private var nextPtr = 1L
    private var nextHandle = 1

    fun instance(handle: Int): Instance? = instances[handle]

    private fun register(value: Any): Long {
        val ptr = nextPtr++
        objects[ptr] = value
        return ptr
    }

    private fun skeleton(ptr: Long) = objects[ptr] as SkeletonData
    private fun state(ptr: Long) = objects[ptr] as AnimState
    private fun data(ptr: Long) = objects[ptr] as AnimData
    private fun entry(ptr: Long) = objects[ptr] as Entry

    private fun clipKey(path: String, skelName: String) = path + ":" + skelName.substringAfterLast('/').removeSuffix(".skel")

    private fun fill(instance: Instance, skelName: String, pIds: LongArray) {
        val data = AnimData(clipSeconds[clipKey(instance.path, skelName)].orEmpty())
        instance.skeleton = register(SkeletonData(skelName))
        instance.data = register(data)
        instance.state = register(AnimState(data))
        pIds[0] = instance.skeleton
        pIds[1] = instance.state
        pIds[2] = instance.data
    }

    fun loadSkeleton(renderer: MpPixiRenderer, path: String, skelPaths: Array<String>, atlas: ByteArray?, skels: Array<ByteArray>?, pIds: LongArray): Int {
        for ((skelPath, bytes) in skelPaths.zip(skels.orEmpty())) {
            clipSeconds[clipKey(path, skelPath)] = bytes.decodeToString().lines().map { it.trim() }.mapNotNull { line ->
                line.substringAfterLast(' ').toFloatOrNull()?.let { line.substringBeforeLast(' ') to it }
            }.toMap()
        }
        val instance = Instance(path, 0, 0, 0)
        fill(instance, skelPaths.firstOrNull() ?: path, pIds)
        val handle = nextHandle++
        instances[handle] = instance
        return handle
    }

    /** Swaps the skeleton under the same handle; the old pointers are dropped. */
    fun setSkeleton(handle: Int, skeletonPath: String, pIds: LongArray) {
        val instance = instances[handle] ?: return
        dropPointers(instance)
        fill(instance, skeletonPath, pIds)
    }

    fun freeSkeleton(handle: Int) {
        instances.remove(handle)?.let { dropPointers(it) }
    }

    private fun dropPointers(instance: Instance) {
        objects.remove(instance.skeleton)
        objects.remove(instance.state)
        objects.remove(instance.data)
    }

    fun getBounds(handle: Int, slotsCount: Int, out: FloatArray) {
        if (instances[handle] == null) return
        out[0] = -100f
        out[1] = -300f
        out[2] = 200f
        out[3] = 300f
    }

    /**
     * Rendering here only counts draws and keeps the texture id, and nothing is drawn, whereas the
     * native runtime draws the skeleton with that texture.
     */
    fun renderSkeleton(handle: Int, textureId: Int) {
        val instance = instances[handle] ?: return
        instance.drawCount++
        instance.lastTextureId = textureId
    }

    fun setColor(handle: Int, multiply: FloatArray, add: FloatArray) {
        val instance = instances[handle] ?: return
        instance.multiply = multiply
        instance.add = add
    }

    fun setColorForSlot(handle: Int, slot: String, multiply: FloatArray, add: FloatArray) {
        val instance = instances[handle] ?: return
        skeleton(instance.skeleton).slotColors[slot] = multiply + add
    }

    fun skeletonGetSkin(ptr: Long): String? = skeleton(ptr).skin

    fun skeletonSetSkin(ptr: Long, skinName: String) {
        skeleton(ptr).skin = skinName
    }

    fun skeletonSetAttachment(ptr: Long, slotName: String, attachmentName: String) {
        skeleton(ptr).attachments[slotName] = attachmentName
    }

    fun skeletonSetScaleX(ptr: Long, scaleX: Float) {
        skeleton(ptr).scaleX = scaleX
    }

    fun animDataSetDefaultMix(ptr: Long, defaultMix: Float) {
        data(ptr).defaultMix = defaultMix
    }

    fun animDataSetMix(ptr: Long, fromName: String, toName: String, duration: Float) {
        data(ptr).mixes[fromName to toName] = duration
    }

    private fun newEntry(state: AnimState, track: MutableList<Long>, name: String, loop: Boolean, delay: Float, duration: Float): Long {
        val from = track.lastOrNull()?.let { entry(it).name }
        val entry = Entry(name, loop, delay, duration)
        entry.mixDuration = from?.let { state.data.mixes[it to name] } ?: state.data.defaultMix
        val ptr = register(entry)
        track.add(ptr)
        return ptr
    }

    private fun track(ptr: Long, trackIndex: Int) = state(ptr).tracks.getOrPut(trackIndex) { mutableListOf() }

    fun animStateSetAnimation(ptr: Long, trackIndex: Int, name: String, loop: Boolean): Long {
        val track = track(ptr, trackIndex)
        // Clearing the track first leaves no previous clip, so this entry always gets the default
        // mix; Spine's setAnimation instead mixes from the current entry using the mix set for
        // that pair.
        track.clear()
        return newEntry(state(ptr), track, name, loop, 0f, seconds(ptr, name))
    }

    fun animStateAddAnimation(ptr: Long, trackIndex: Int, name: String, loop: Boolean, delay: Float): Long =
        newEntry(state(ptr), track(ptr, trackIndex), name, loop, delay, seconds(ptr, name))

    private fun seconds(ptr: Long, name: String) = state(ptr).data.clipSeconds[name] ?: ANIMATION_SECONDS

    fun animStateSetEmptyAnimation(ptr: Long, trackIndex: Int, mixDuration: Float): Long {
        val track = track(ptr, trackIndex)
        track.clear()
        return newEntry(state(ptr), track, EMPTY, false, 0f, mixDuration).also { entry(it).mixDuration = mixDuration }
    }

    fun animStateAddEmptyAnimation(ptr: Long, trackIndex: Int, mixDuration: Float, delay: Float): Long =
        newEntry(state(ptr), track(ptr, trackIndex), EMPTY, false, delay, mixDuration).also { entry(it).mixDuration = mixDuration }

    fun animStateGetCurrent(ptr: Long, trackIndex: Int): Long = state(ptr).tracks[trackIndex]?.firstOrNull() ?: 0L

    fun animStateClearTrack(ptr: Long, trackIndex: Int) {
        state(ptr).tracks.remove(trackIndex)
    }

    fun animStateClearTracks(ptr: Long) {
        state(ptr).tracks.clear()
    }

    fun animStateSetListener(ptr: Long, listener: SpineAnimationStateListener) {
        state(ptr).listener = listener
    }

    /**
     * Advances the current entry of each track by delta times its time scale. The end of each
     * pass marks it complete and calls the listeners; then a queued entry whose delay has passed
     * takes over, and an ended empty entry leaves the track empty.
     */
    fun update(handle: Int, delta: Float) {
        val instance = instances[handle] ?: return
        val state = state(instance.state)
        val completed = mutableListOf<Entry>()
        for (track in state.tracks.values) {
            val current = entry(track.firstOrNull() ?: continue)
            current.trackTime += delta * current.timeScale
            val passes = if (current.duration <= 0f) 1 else (current.trackTime / current.duration).toInt()
            if (passes > current.passes && (current.loop || current.passes == 0)) {
                current.passes = passes
                current.isComplete = true
                completed.add(current)
            }
            // A queued entry here waits until the current one completes, then replaces it at once
            // with no crossfade. Spine instead starts it as soon as the current entry's track time
            // reaches the delay, whether or not that entry has completed, and fades between the
            // two over the mix duration.
            if (track.size > 1 && current.isComplete && current.trackTime >= entry(track[1]).delay) {
                val overshoot = (current.trackTime - current.passes * current.duration) / current.timeScale
                track.removeAt(0)
                entry(track[0]).trackTime = overshoot.coerceAtLeast(0f) * entry(track[0]).timeScale
            } else if (track.size == 1 && current.name == EMPTY && current.isComplete) {
                track.clear()
            }
        }
        // Only complete events reach the listeners here, while Spine also reports start,
        // interrupt, end and dispose to them, including when tracks are cleared or entries
        // replaced.
        for (entry in completed) {
            val event = SpineEvent("complete", entry.name)
            entry.listener?.complete(event)
            state.listener?.complete(event)
        }
    }

    fun trackEntryGetAnimationName(ptr: Long) = entry(ptr).name

    fun trackEntryGetTrackTime(ptr: Long) = entry(ptr).trackTime

    fun trackEntryGetTrackRemainingTime(ptr: Long): Float {
        val entry = entry(ptr)
        val played = if (entry.loop && entry.duration > 0f) entry.trackTime % entry.duration else entry.trackTime
        return (entry.duration - played).coerceAtLeast(0f)
    }

    fun trackEntryIsComplete(ptr: Long) = entry(ptr).isComplete

    fun trackEntrySetAlpha(ptr: Long, alpha: Float) {
        entry(ptr).alpha = alpha
    }

    fun trackEntrySetListener(ptr: Long, listener: SpineAnimationStateListener) {
        entry(ptr).listener = listener
    }

    fun trackEntrySetMixDuration(ptr: Long, mixDuration: Float) {
        entry(ptr).mixDuration = mixDuration
    }

    fun trackEntrySetReverse(ptr: Long, reverse: Boolean) {
        entry(ptr).reverse = reverse
    }

    fun trackEntrySetTimeScale(ptr: Long, timeScale: Float) {
        entry(ptr).timeScale = timeScale
    }

    companion object {
        const val ANIMATION_SECONDS = 2f
        const val EMPTY = "<empty>"
    }
}
