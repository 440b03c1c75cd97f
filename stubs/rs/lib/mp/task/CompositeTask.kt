// Stand-in for the engine's composite task (rs.lib): starts its children and finishes when all
// have finished, with the first child error.
package rs.lib.mp.task

import rs.lib.mp.event.EventListener

open class CompositeTask : Task() {
    private val children = mutableListOf<Task>()

    fun getChildren(): List<Task> = children

    fun add(task: Task) {
        children.add(task)
        task.onFinishSignal.add(EventListener { checkChildren() })
    }

    override fun doStart() {
        for (child in children.toList()) child.start()
        checkChildren()
    }

    override fun doCancel() {
        for (child in children.toList()) child.cancel()
    }

    private fun checkChildren() {
        if (!isStarted || isFinished || children.any { !it.isFinished }) return
        val failed = children.firstOrNull { !it.isSuccess }
        when {
            failed == null -> done()
            failed.error != null -> errorFinish(failed.error)
            else -> cancel()
        }
    }
}
