/*
 * Wraps a RewardedAd created once from the id. load() builds a request, optionally with location
 * and a non-personalized flag, and marks isLoading. The callback clears isLoading and dispatches
 * onAdLoaded or onAdLoadError. After a failure while offline, it waits for ConnectionMonitor to
 * report a connection and then reloads. After a failure with code 0 or 2 while online, it
 * activates an AutoRepeater that calls load() again. dispose() clears every signal's listeners and
 * stops both retry paths.
 */
package yo.lib.mp.model.ad

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

import core.AutoRepeater
import core.DebugConfig
import core.Logger

import advertising.GdprController
import advertising.RewardedAd
import advertising.RewardedAdLoadCallback

import geolocation.GeoLocation

import network.ConnectionMonitor

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

abstract class RewardedVideoOwner(val id: String, private val gdprController: GdprController?) {

    val rewardedAd: RewardedAd
    /**
     * Only subclasses can set this.
     */
    var isRewarded = false
        protected set

    /**
     * Reset to 0 at the start of each load.
     */
    var lastLoadError = 0
        private set
    var isWaitingForConnectionToLoad = false
    private var isDisposed = false

    val onAdClosed = Signal<Any>()
    val onAdLoaded = Signal<Any>()
    val onAdLoadError = Signal<Any>()
    val onRewarded = Signal<Any>()

    /**
     * While active, this calls load() through autoRepeatLoad; the timing is up to AutoRepeater.
     */
    private val autoRepeaterToLoad = AutoRepeater { autoRepeatLoad() }

    val onConnectionChange = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val connectionMonitor = ConnectionMonitor.instance
            if (connectionMonitor.isConnected) {
                // The listener unsubscribes before reloading, so one reconnection gives one load;
                // load() then clears isWaitingForConnectionToLoad.
                connectionMonitor.onChange.remove(this)
                load()
            }
        }
    }

    init {
        rewardedAd = YoAdvertisingAccess.advertising.createRewardedAd(id)
    }

    var isLoading: Boolean = false
        private set

    private var adLoadCallback = object: RewardedAdLoadCallback {
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            log("onRewardedVideoAdFailedToLoad: code=${errorCode}")
            lastLoadError = errorCode
            isLoading = false;
            onAdLoadError.dispatch(null)
            // A load that was still running at dispose() starts no wait and no repeat.
            if (isDisposed) return
            val connectionMonitor = ConnectionMonitor.instance
            if (!connectionMonitor.isConnected) {
                // wait for internet, auto repeat
                isWaitingForConnectionToLoad = true
                connectionMonitor.onChange.add(onConnectionChange)
            } else {
                // Only codes 0 and 2 are retried while online; for example, code 3 ("No fill") is
                // not repeated.
                if (errorCode == 0 || errorCode == 2) {
                    autoRepeaterToLoad.setActive(true)
                }
            }
            if (errorCode == 0) {
                log("Internal error")
            }
            if (errorCode == 2) {
                log("Network error")
            }
            if (errorCode == 3) {
                log("No fill")
            }
        }

        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            isLoading = false;
            onAdLoaded.dispatch(null)
        }
    }

    private fun autoRepeatLoad() {
        Logger.log("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=" + autoRepeaterToLoad.counter)
        load()
    }

    fun dispose() {
        log("dispose")
        isDisposed = true
        // Signals are emptied so no subscriber hears a load that finishes after dispose.
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        onRewarded.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            ConnectionMonitor.instance.onChange.remove(onConnectionChange)
        }
        autoRepeaterToLoad.setActive(false)
    }


    fun load() {
        // Both retry paths reach here; a second load while one is loaded or in flight throws
        // instead of stacking requests.
        if (rewardedAd.isLoaded) {
            throw IllegalStateException("Already loaded")
        }
        if (isLoading) {
            throw IllegalStateException("Attempt to load while loading")
        }

        // A direct load cancels any pending connection wait and the repeater, so only one load is
        // running.
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            ConnectionMonitor.instance.onChange.remove(onConnectionChange)
        }
        autoRepeaterToLoad.setActive(false)

        isLoading = true

        val builder = YoAdvertisingAccess.advertising.createAdRequestBuilder()

        val isSetLocation = YoModel.remoteConfig.getBoolean("ad_set_location")
        val locationMan = YoModel.locationManager
        // getOrNull lets an unresolved or unknown location simply skip location targeting.
        val locationInfo = LocationInfoCollection.getOrNull(locationMan.resolveId(locationMan.getSelectedId()))
        if (locationInfo != null) {
            val position = locationInfo.earthPosition
            if (isSetLocation) {
                val location = GeoLocation()
                location.setLatitude(position.latitude)
                location.setLongitude(position.longitude)
                location.setAccuracy(1000f)
                builder.setLocation(location)
            }
        }

        val gdpr = gdprController
        if (gdpr != null && !gdpr.isPersonalizedAdsAllowed) builder.setNonPersonalized()

        lastLoadError = 0

        rewardedAd.load(builder.build(), adLoadCallback)
    }

    protected fun log(message: String) {
        // Messages are written only in debug builds.
        if (!DebugConfig.isDebug) return;
        Logger.logWithTag(LOG_TAG, message)
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    val isLoaded: Boolean
        get() = rewardedAd.isLoaded

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }

}
