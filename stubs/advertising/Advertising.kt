// Stand-in for the ad network's SDK: no ad service is reached. A load answers on the main looper
// after responseDelayMs: with an ad when the device is connected, else with error code 2
// (network); a test may set failCode to make every load fail with that code.
package advertising

import android.os.Handler
import android.os.Looper
import core.AppContext
import geolocation.GeoLocation
import network.ConnectionMonitor

class Advertising {
    var failCode: Int? = null
    var responseDelayMs = 0L
    var lastRequest: AdRequest? = null
        private set
    var lastAd: NativeAd? = null
        internal set

    fun createNativeAdLoaderBuilder(context: AppContext, id: String) = NativeAdLoaderBuilder(this, id)

    fun createAdRequestBuilder() = AdRequestBuilder()

    fun createRewardedAd(id: String) = RewardedAd(this, id)

    /** Answers a request later: null for an ad, else the error code. */
    internal fun respond(request: AdRequest, answer: (Int?) -> Unit) {
        lastRequest = request
        Handler(Looper.getMainLooper()).postDelayed({
            answer(failCode ?: if (ConnectionMonitor.instance.isConnected) null else 2)
        }, responseDelayMs)
    }
}

class AdRequest(val location: GeoLocation?, val isNonPersonalized: Boolean)

class AdRequestBuilder {
    private var location: GeoLocation? = null
    private var nonPersonalized = false

    fun setLocation(location: GeoLocation) {
        this.location = location
    }

    fun setNonPersonalized() {
        nonPersonalized = true
    }

    fun build() = AdRequest(location, nonPersonalized)
}

interface GdprController {
    val isPersonalizedAdsAllowed: Boolean
}

class AdLoadResult {
    /** -1 when the load did not fail. */
    var errorCode = -1
}

abstract class AdListener {
    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {}

    open fun onAdClicked() {}

    open fun onAdClosed() {}
}

abstract class NativeAdLoadedListener {
    abstract fun onNativeAdLoaded(nativeAd: NativeAd)
}

class NativeAd(private val listener: AdListener?) {
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }

    /** The user closes the shown ad. */
    fun close() {
        listener?.onAdClosed()
    }
}

class NativeAdLoaderBuilder(private val advertising: Advertising, val id: String) {
    private var loadedListener: NativeAdLoadedListener? = null
    private var adListener: AdListener? = null

    fun setNativeAdLoadedListener(listener: NativeAdLoadedListener) = apply { loadedListener = listener }

    fun setAdListener(listener: AdListener) = apply { adListener = listener }

    fun build() = AdLoader(advertising, loadedListener, adListener)
}

class AdLoader(private val advertising: Advertising, private val loadedListener: NativeAdLoadedListener?, private val adListener: AdListener?) {
    fun load(request: AdRequest) {
        advertising.respond(request) { code ->
            if (code == null) loadedListener?.onNativeAdLoaded(NativeAd(adListener).also { advertising.lastAd = it })
            else adListener?.onAdFailedToLoad(code, "error $code")
        }
    }
}

interface RewardedAdLoadCallback {
    fun onRewardedAdFailedToLoad(errorCode: Int)

    fun onRewardedAdLoaded()
}

class RewardedAd(private val advertising: Advertising, val id: String) {
    var isLoaded = false
        private set

    fun load(request: AdRequest, callback: RewardedAdLoadCallback) {
        advertising.respond(request) { code ->
            isLoaded = code == null
            if (code == null) callback.onRewardedAdLoaded() else callback.onRewardedAdFailedToLoad(code)
        }
    }
}
