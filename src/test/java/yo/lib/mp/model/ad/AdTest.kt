/*
 * Checks splash and rewarded ad loading through a shared advertising object whose failCode,
 * responseDelayMs, lastRequest and lastAd the tests set and read. Results arrive as error codes on
 * onLoadFinish, and timing is driven by idling the main looper. The tests cover single loads,
 * timeouts and dropped late ads, plus location and consent flags on requests. They also cover
 * offline waiting and which error codes repeat a load. tearDown clears the location flag and the
 * selected location so they do not carry into other tests.
 */
package yo.lib.mp.model.ad

import advertising.AdLoadResult
import advertising.GdprController
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.MainActivity
import app.captureOutput
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import rs.lib.mp.RsError
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.EarthPosition
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection

@RunWith(RobolectricTestRunner::class)
class AdTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val advertising = YoAdvertisingAccess.advertising
    private val results = mutableListOf<Int>()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each owner reuses the splash owner's context; every finished load appends its errorCode to
     * results.
     */
    private fun splash(gdpr: GdprController? = null) = NativeSplashAdOwner(activity.splashAdOwner.context, "splash", gdpr).apply {
        onLoadFinish.subscribe { results.add((it as AdLoadResult).errorCode) }
    }

    /**
     * Sets the shadow's active network and broadcasts a connectivity change so listening owners
     * notice.
     */
    private fun setConnected(connected: Boolean) {
        val info = ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        )
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(info)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @After
    fun tearDown() {
        YoModel.remoteConfig.defaults["ad_set_location"] = false
        YoModel.locationManager.setSelectedId(null)
    }

    @Test
    fun splashLoadsOneAdAtATimeReportsErrorsAndReloadsAfterClose() {
        val owner = splash()
        owner.load()
        // A second load while one is running throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { owner.load() }
        idleFor(10)
        assertTrue(owner.isLoaded)
        assertFalse(owner.isLoading)
        val ad = owner.ad!!
        ad.close()
        // Two results: one from the first load and one from the reload that close starts; the
        // owner's ad is still equal to the closed one.
        assertEquals(listOf(-1, -1), results)
        assertEquals(ad, owner.ad)

        owner.dispose()
        assertTrue(ad.isDestroyed)
        owner.load()
        // After dispose the first ad is destroyed and a new load does not start.
        assertFalse(owner.isLoading)

        advertising.failCode = 3
        splash().load()
        idleFor(10)
        // The fake's fail code comes back unchanged as the reported error code.
        assertEquals(3, results.last())
    }

    @Test
    fun splashTimesOutAndDropsAdsNobodyKeeps() {
        advertising.responseDelayMs = 5000
        val owner = splash()
        val task = NativeSplashAdLoadTask(owner).apply { timeoutMs = 1000 }
        val log = captureOutput {
            task.start()
            idleFor(1000)
        }
        // A 5,000 ms response against a 1,000 ms timeout fails the task with the error id
        // "timeout".
        assertEquals("timeout", (task.error as RsError).id)
        assertTrue(log.contains("post_splash_interstitial_load"))
        idleFor(5000)
        // When the late response arrives, it is not installed on the owner.
        assertNull(owner.ad)

        val cancelled = NativeSplashAdLoadTask(owner).apply { start() }
        cancelled.cancel()
        owner.load()
        owner.dispose()
        idleFor(5000)
        // A cancelled task and a disposed owner likewise end with no ad once the delayed response
        // lands.
        assertNull(owner.ad)

        val keeper = splash()
        NativeSplashAdLoadTask(keeper).apply { timeoutMs = 1000 }.start()
        idleFor(1000)
        advertising.responseDelayMs = 0
        keeper.load()
        idleFor(10)
        val kept = keeper.ad!!
        idleFor(5000)
        assertSame(kept, keeper.ad)
        assertFalse(kept.isDestroyed)
        // The keeper's own ad survives, while the last ad the fake handed out, the late one from
        // the timed-out task, is destroyed.
        assertTrue(advertising.lastAd!!.isDestroyed)
    }

    @Test
    fun requestsCarryTheLocationWhenFlaggedAndAreNonPersonalizedWithoutConsent() {
        LocationInfoCollection.add(LocationInfo("home", EarthPosition(51.5, -0.1)))
        YoModel.locationManager.setSelectedId("home")
        splash().load()
        assertNull(advertising.lastRequest!!.location)
        // With the flag off, the request carries no location and is personalized.
        assertFalse(advertising.lastRequest!!.isNonPersonalized)

        YoModel.remoteConfig.defaults["ad_set_location"] = true
        splash(object : GdprController {
            override val isPersonalizedAdsAllowed = false
        }).load()
        val request = advertising.lastRequest!!
        assertTrue(request.isNonPersonalized)
        assertEquals(51.5, request.location!!.latitude, 0.0)
        assertEquals(-0.1, request.location!!.longitude, 0.0)
        // With the flag on, the selected location's coordinates are sent with an accuracy of 1000,
        // and a controller that forbids personalized ads marks the request non-personalized.
        assertEquals(1000f, request.location!!.accuracy)

        activity.rewardedVideoOwner.dispose()
        MainActivity.VillageRewardedVideoOwner("r").load()
        // The rewarded owner's request carries the same location.
        assertEquals(51.5, advertising.lastRequest!!.location!!.latitude, 0.0)
    }

    @Test
    fun rewardedWaitsOfflineAndRepeatsOnlyCodes0And2Online() {
        val owner = MainActivity.VillageRewardedVideoOwner("rewarded")
        setConnected(false)
        owner.load()
        assertThrows(IllegalStateException::class.java) { owner.load() }
        idleFor(10)
        // Offline, the load fails with code 2 and the owner waits for a connection.
        assertEquals(2, owner.lastLoadError)
        assertTrue(owner.isWaitingForConnectionToLoad)
        setConnected(true)
        idleFor(10)
        assertFalse(owner.isWaitingForConnectionToLoad)
        // The connectivity broadcast starts the load again, and it succeeds; a loaded owner also
        // rejects load.
        assertTrue(owner.isLoaded)
        assertThrows(IllegalStateException::class.java) { owner.load() }

        for ((code, repeats) in listOf(0 to true, 2 to true, 3 to false)) {
            advertising.failCode = code
            val failing = MainActivity.VillageRewardedVideoOwner("r$code")
            failing.load()
            idleFor(10)
            assertEquals(code, failing.lastLoadError)
            // Within 10 s, failures with codes 0 and 2 log an autoRepeatLoad, but code 3 does not.
            assertEquals(repeats, captureOutput { idleFor(10_000) }.contains("autoRepeatLoad"))
            failing.dispose()
        }

        advertising.failCode = 2
        val disposed = MainActivity.VillageRewardedVideoOwner("gone")
        disposed.load()
        idleFor(10)
        disposed.dispose()
        // Disposing after a failure stops the pending repeat.
        assertFalse(captureOutput { idleFor(10_000) }.contains("autoRepeatLoad"))

        val inFlight = MainActivity.VillageRewardedVideoOwner("in flight").apply { load() }
        inFlight.dispose()
        // Disposing while the load is still running also leaves no repeat.
        assertFalse(captureOutput { idleFor(10_000) }.contains("autoRepeatLoad"))
        setConnected(false)
        val offline = MainActivity.VillageRewardedVideoOwner("offline").apply { load() }
        offline.dispose()
        idleFor(10)
        // Disposing an owner that is loading offline leaves it not waiting for a connection.
        assertFalse(offline.isWaitingForConnectionToLoad)
    }
}
