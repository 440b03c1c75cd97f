/*
 * Sets the app's global services from the application context, then builds a GL surface whose
 * renderer stages a LandscapeView of VillageLandscape2, and then starts loading a splash ad and a
 * rewarded ad. The globals are filled first in onCreate, ahead of the renderer and both ad owners,
 * because those are created after them. onResume and onPause start and stop the renderer.
 * onDestroy disposes the renderer and both ad owners. The renderer and the ad owners are lateinit,
 * so they can only be used once onCreate has run.
 */
package app

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.MotionEvent
import advertising.Advertising
import app.character.VillageLandscape2
import app.globals.AppGlobals
import app.globals.DynamicLinks
import app.globals.SignInClientAccess
import app.globals.StorageAccessHolder
import app.landscape.LandscapeStorage
import app.map.MapFactory
import app.render.GlSurfaceRenderer
import app.storage.access.StorageAccess
import core.AppContext
import core.DebugConfig
import network.ConnectionMonitor
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.MpStage
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess

/**
 * The launcher: sets the app's globals, shows the village on a GL surface and starts the ad loads.
 * The intent extra "ball" shows the landscape's ball.
 */
class MainActivity : Activity() {
    lateinit var glSurfaceView: GLSurfaceView
    lateinit var renderer: GlSurfaceRenderer
    lateinit var splashAdOwner: NativeSplashAdOwner
    lateinit var rewardedVideoOwner: RewardedVideoOwner

    class VillageRewardedVideoOwner(id: String) : RewardedVideoOwner(id, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Infix `and` binds tighter than `!=`, so this tests whether (flags and FLAG_DEBUGGABLE)
         * is non-zero.
         */
        DebugConfig.isDebug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        RsAndroidNative.instance = RsAndroidNative(applicationContext)
        ConnectionMonitor.instance = ConnectionMonitor(applicationContext)
        AppGlobals.landscapeStorage = LandscapeStorage(applicationContext)
        AppGlobals.signInClientAccess = SignInClientAccess()
        AppGlobals.dynamicLinks = DynamicLinks()
        AppGlobals.mapFactory = MapFactory()
        AppGlobals.fileProviderAuthority = "$packageName.fileprovider"
        StorageAccessHolder.storageAccess = StorageAccess(applicationContext)
        YoAdvertisingAccess.advertising = Advertising()

        val ball = intent.getBooleanExtra("ball", false)
        glSurfaceView = GLSurfaceView(this)
        /**
         * Requests an OpenGL ES 2 context, which GLSurfaceView needs before setRenderer is called.
         */
        glSurfaceView.setEGLContextClientVersion(2)
        /**
         * The lambda gets the renderer and returns the stage: an MpStage holding one LandscapeView
         * of VillageLandscape2, passed the intent's ball flag.
         */
        renderer = GlSurfaceRenderer("village", glSurfaceView) { renderer ->
            MpStage(renderer).apply { addChild(LandscapeView(renderer, VillageLandscape2(ball))) }
        }
        glSurfaceView.setRenderer(renderer)
        /**
         * ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2, so only those three reach the
         * renderer, yet every event is reported as consumed.
         */
        glSurfaceView.setOnTouchListener { _, e ->
            if (e.actionMasked <= MotionEvent.ACTION_MOVE) renderer.dispatchMotion(e.actionMasked, e.x, e.y)
            true
        }
        setContentView(glSurfaceView)

        splashAdOwner = NativeSplashAdOwner(AppContext(this), "splash", null)
        splashAdOwner.load()
        rewardedVideoOwner = VillageRewardedVideoOwner("rewarded")
        rewardedVideoOwner.load()
    }

    override fun onResume() {
        super.onResume()
        renderer.setRunning(true)
    }

    override fun onPause() {
        // The renderer stops before super.onPause, the mirror of onResume, which starts it after
        // super.
        renderer.setRunning(false)
        super.onPause()
    }

    override fun onDestroy() {
        renderer.dispose()
        splashAdOwner.dispose()
        rewardedVideoOwner.dispose()
        super.onDestroy()
    }
}
