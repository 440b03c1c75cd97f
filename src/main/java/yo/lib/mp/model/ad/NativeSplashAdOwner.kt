/*
 * Holds at most one native splash ad and at most one load task. load() runs a
 * NativeSplashAdLoadTask, which puts the ad into `ad`. When the task finishes, loadTask is cleared
 * and onLoadFinish reports an AdLoadResult. Closing an ad starts the next load. dispose() destroys
 * the ad and blocks further loads.
 */
package yo.lib.mp.model.ad

import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Signal

import advertising.AdLoadResult
import advertising.GdprController
import advertising.NativeAd

import core.AppContext

class NativeSplashAdOwner(val context: AppContext, val id: String, val gdprController: GdprController?) {
    @JvmField
    var loadTask: NativeSplashAdLoadTask? = null
    var isDisposing = false
    val isLoaded: Boolean
        get() = this.ad != null

    val isLoading: Boolean
        get() = this.loadTask != null

    @JvmField
    var onLoadFinish = Signal<AdLoadResult>()

    var ad: NativeAd? = null


    fun dispose(): Unit {
        isDisposing = true
        ad?.destroy()
        ad = null
    }

    fun load(): Unit {
        if (isDisposing) return
        if (this.loadTask != null) {
            // Callers must check isLoading first, because overlapping loads throw.
            throw IllegalStateException("loadTask is not null")
        }
        val loadTask = NativeSplashAdLoadTask(this)
        loadTask.onFinishSignal.subscribe {
            this.loadTask = null
            // On success the error is null, so errorCode keeps AdLoadResult's default.
            val e = loadTask.error as AdLoadError?
            val event = AdLoadResult()
            if (e != null) {
                event.errorCode = e.errorCode
            }
            this.onLoadFinish.dispatch(event)
        }
        this.loadTask = loadTask
        loadTask.start()
    }

    fun onAdClicked() {
    }

    fun onAdClosed() {
        load()
    }
}
