/*
 * Loads one native splash ad for a NativeSplashAdOwner as a Task. doStart optionally arms a
 * timeout timer and finishes at once if the owner already holds an ad; otherwise it builds a
 * loader and a request and starts the load. The outcome comes back through callbacks. The loaded
 * listener stores the ad on the owner and calls done(). The ad listener's failure path and the
 * timer tick both call errorFinish. doFinish then detaches and stops the timer.
 */
package yo.lib.mp.model.ad

import rs.lib.mp.RsError
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

import advertising.AdListener
import advertising.AdLoader
import advertising.NativeAd
import advertising.NativeAdLoadedListener

import analytics.Analytics

import geolocation.GeoLocation

import i18n.Localization

import time.Timer

import core.DebugConfig
import core.Logger

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class NativeSplashAdLoadTask(private val owner: NativeSplashAdOwner) : Task() {
    private lateinit var timeoutTimer: Timer
    @JvmField
    var timeoutMs: Long = 0
    /**
     * Once this has finished the task, a native ad that arrives later sees isFinished and is
     * destroyed rather than stored.
     */
    private val timeoutTick = EventListener<Event> {
        errorFinish(RsError("timeout", Localization.translate("Error")))
        val map = HashMap<String, String>()
        map.put("result", "timeout")
        Analytics.instance.logEvent("post_splash_interstitial_load", map)
    }
    private var adLoader: AdLoader? = null
    private var adListener: AdListener = object: AdListener() {
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // Failures after cancel or after a timeout are dropped, so the task is never finished
            // twice.
            if (isCancelled) return
            if (isFinished) return

            Logger.logError("Admob.native.onAdFailedToLoad(), errorCode=${errorCode}")
            // The owner casts the task's error to AdLoadError to read errorCode, so failures here
            // must keep that type.
            val e = AdLoadError(errorCode)
            errorFinish(e)
        }

        override fun onAdClicked() {
            owner.onAdClicked()
        }

        // The owner reacts to a close by starting a fresh load.
        override fun onAdClosed() {
            owner.onAdClosed()
        }
    }

    override fun doFinish(event: TaskEvent) {
        Logger.log("NativeSplashAdLoadTask.doFinish()")
        // timeoutTimer is lateinit and exists only when timeoutMs was nonzero at start, so the
        // same check guards it here.
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.remove(timeoutTick)
            timeoutTimer.stop()
        }
    }

    override fun doStart() {
        Logger.log("NativeSplashAdLoadTask.doStart()")
        // timeoutMs is read only here, so it must be set before start(); 0 means no timeout.
        if (timeoutMs != 0L) {
            timeoutTimer = Timer(timeoutMs, 1)
            timeoutTimer.onTick.add(timeoutTick)
            timeoutTimer.start()
        }
        // The timer may already be running at this point; done() still reaches doFinish, which
        // stops it.
        if (owner.isLoaded) {
            done()
            return
        }
        val builder = YoAdvertisingAccess.advertising.createNativeAdLoaderBuilder(owner.context, owner.id).setNativeAdLoadedListener(object: NativeAdLoadedListener() {
            override fun onNativeAdLoaded(nativeAd: NativeAd) {
                Logger.logWithTag(DebugConfig.adLogTag, "Admob.onUnifiedNativeAdLoaded()")

                // No one will take an ad that arrives after cancel, so it is destroyed here.
                if (isCancelled) {
                    nativeAd.destroy()
                    return
                }
                // A task that already finished (by timeout) hands it to no one either.
                if (isFinished) {
                    nativeAd.destroy()
                    return
                }
                // If the owner is disposing, the ad is dropped, yet the task still ends
                // successfully through done().
                if (owner.isDisposing) {
                    nativeAd.destroy()
                } else {
                    // Only the ad that is replaced is destroyed.
                    val ad = owner.ad
                    if (ad != null) {
                        ad.destroy()
                    }
                    owner.ad = nativeAd
                }

                done()
            }
        }).setAdListener(this.adListener)
        val request = YoAdvertisingAccess.advertising.createAdRequestBuilder()
        val locationManager = YoModel.locationManager
        // When the selected location does not resolve, the request carries no location.
        val locationId = locationManager.resolveId(locationManager.getSelectedId())
        if (locationId != null) {
            // Coordinates are attached only when the remote config flag "ad_set_location" is true.
            val isSetLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
            val position = LocationInfoCollection.get(locationId).earthPosition
            if (isSetLocation) {
                val location = GeoLocation()
                location.setLatitude(position.latitude)
                location.setLongitude(position.longitude)
                location.setAccuracy(1000f)
                request.setLocation(location)
            }
        }
        val gdpr = owner.gdprController
        // A null controller leaves the request personalized.
        if (gdpr != null && !gdpr.isPersonalizedAdsAllowed) request.setNonPersonalized()

        val loader = builder.build()
        loader.load(request.build())
        adLoader = loader
    }

    override fun doCancel() {
    }
}
