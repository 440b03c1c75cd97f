/*
 * Loads a Spine skeleton from a zip archive, made of an atlas, one or more skeleton files and a
 * PNG texture, and builds a SpineDisplayObject from them. Tasks are registered in a static cache
 * by key. A later task with the same key copies the finished skeleton, or waits for the pending
 * one, instead of loading the files again. A failed load removes its key, and disposed skeletons
 * remove theirs through removeEntriesFor.
 */
package app.spine

import hash.HashUtils

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.BinaryFileLoadTask
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask

class SkeletonLoadTask(val renderer: MpPixiRenderer, private val zipPath: String, val path: String, val skelPaths: Array<String>): CompositeTask() {
    /**
     * The archive and the renderer hash are part of the key, so identical skeleton files in other
     * archives or on different renderers load separately.
     */
    private val skeletonKey = HashUtils.hashOf(skelPaths + zipPath + path + renderer.hashCode().toString())
    var skeleton: SpineDisplayObject? = null

    private fun reuseSkeleton(skeletonLoadTask: SkeletonLoadTask) {
        val otherSkeleton = skeletonLoadTask.skeleton ?: return
        val newSkeleton = otherSkeleton.copy()
        this.skeleton = newSkeleton
        // The copy shares the source's texture object rather than loading its own.
        newSkeleton?.texture = otherSkeleton.texture
    }

    override fun doInit() {
        // A task for the same skeleton is already registered: share its result
        val skeletonLoadTask = cache[skeletonKey]
        if (skeletonLoadTask != null) {
            if (skeletonLoadTask.isFinished() ) {
                reuseSkeleton(skeletonLoadTask)
            } else {
                // This task waits on the child ManualTask, and the listener below completes or
                // cancels it once the other task finishes.
                val task = ManualTask()
                this.add(task)
                task.start()
                skeletonLoadTask.onFinishSignal.add(object: EventListener<Event> {
                    override fun onEvent(event: Event) {
                        reuseSkeleton(skeletonLoadTask)
                        // A failed load leaves nothing to copy, so this task is cancelled with it.
                        if (skeleton == null) cancel() else task.done()
                    }
                })
            }
            return
        }

        val prefix = "content://$zipPath:"
        val task = CompositeTask()
        task.add(FileTaskFactory.createBinaryLoadTask("$prefix$path.atlas"))
        for(skelPath in skelPaths) {
            task.add(FileTaskFactory.createBinaryLoadTask("$prefix$skelPath"))
        }
        // The texture task is added after the skeleton files, so the children are [atlas, skel...,
        // texture]; the byte-collecting loop below relies on this order.
        val textureTask = this.renderer.getTextureManager().loadTexture(this.renderer, "$prefix$path.png", 12)
        task.add(textureTask)
        task.onFinishSignal.add(object: EventListener<Event> {
            override fun onEvent(event: Event) {
                // On failure or cancellation this task is cancelled, skeleton stays null and the key is
                // freed, so a later task loads again.
                if (isCancelled() || !task.isSuccess()) {
                    cache.remove(skeletonKey)
                    cancel()
                    return
                }

                val atlasData = (task.getChildren()[0] as BinaryFileLoadTask).getBytes()
                val skelData = mutableListOf<ByteArray>()
                val n = task.getChildren().size
                // Example: two skelPaths give children [atlas, skel1, skel2, texture]. Indices 1
                // and 2 collect bytes, and the loop stops at the first child that is not a
                // BinaryFileLoadTask.
                for (i in 1 until n) {
                    if (task.getChildren()[i] is BinaryFileLoadTask) {
                        skelData.add((task.getChildren()[i] as BinaryFileLoadTask).getBytes())
                    }else {
                        break
                    }
                }
                val skeleton = SpineDisplayObject(renderer, path, skelPaths.toList(), atlasData, skelData)
                skeleton.texture = textureTask.texture
                this@SkeletonLoadTask.skeleton = skeleton
            }
        })
        // The task is registered before its files start loading, so tasks created in the meantime
        // find it and wait on it.
        cache[this.skeletonKey] = this
        this.add(task)
        task.start()
    }

    companion object {
        private val cache: MutableMap<UInt, SkeletonLoadTask> = mutableMapOf()

        fun getCache() : MutableMap<UInt, SkeletonLoadTask> {
            return cache
        }

        fun removeEntriesFor(ob: SpineDisplayObject) {
            val cache = getCache()

            val toRemove = mutableMapOf<UInt, SkeletonLoadTask>()
            // Keys are collected first and removed afterwards, because removing from a map while
            // iterating its entries throws ConcurrentModificationException.
            for(cachedEntry in cache.entries) {
                if (cachedEntry.value.skeleton == ob) {
                    toRemove[cachedEntry.key] = cachedEntry.value
                }
            }
            for(entry in toRemove.entries) {
                getCache().remove(entry.key)
            }
        }

    }
}
