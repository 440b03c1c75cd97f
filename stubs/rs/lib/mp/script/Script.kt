// Stand-in for the engine's script (rs.lib): started once, ticked with the frame's milliseconds,
// finished once; a sub-script is ticked by its parent and reported to a listener when it ends.
package rs.lib.mp.script

open class Script {
    interface Listener {
        fun onEvent(e: Script)
    }

    interface Callback : Listener

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isDisposed = false
        private set
    var subScript: Script? = null
        private set
    private var finishListener: Listener? = null

    fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    fun tick(ms: Long) {
        if (!isStarted || isFinished || isDisposed) return
        subScript?.tick(ms)
        if (!isFinished && !isDisposed) doTick(ms)
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        finishListener?.onEvent(this)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        subScript?.dispose()
        onDispose()
    }

    fun runSubScript(script: Script, listener: Listener) {
        subScript?.dispose()
        subScript = script
        script.finishListener = object : Listener {
            override fun onEvent(e: Script) {
                if (subScript === script) subScript = null
                script.dispose()
                listener.onEvent(script)
            }
        }
        script.start()
    }

    protected open fun doStart() {}

    protected open fun doTick(ms: Long) {}

    protected open fun onDispose() {}
}
