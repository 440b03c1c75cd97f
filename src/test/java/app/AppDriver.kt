package app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.spine.SpineDisplayObject
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Starts the app under Robolectric and does the GL thread's part: surface created and sized, then
 * a frame every 16 ms of the Android clock. Properties: seconds (60), taps ("5:oldman,9:house",
 * names of buttons, "oldman" or "door"), ball (false). Prints the app's log and, once a second,
 * each actor's name, world x/z, alpha, animation and skin.
 */
@RunWith(RobolectricTestRunner::class)
class AppDriver {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "60").toInt()
        val taps = System.getProperty("taps", "").split(',').filter { it.isNotBlank() }
            .map { it.substringBefore(':').trim().toInt() to it.substringAfter(':').trim() }
        val intent = Intent().putExtra("ball", System.getProperty("ball") == "true")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val driver = SurfaceDriver(activity)
        for (second in 1..seconds) {
            driver.run(1000)
            for ((at, name) in taps) if (at == second) driver.tap(name)
            println("t=${second}s " + driver.actors().joinToString("; "))
        }
        controller.pause().stop().destroy()
    }
}

/** Plays the GL thread for the activity's renderer and touches its surface. */
class SurfaceDriver(private val activity: MainActivity, width: Int = 1280, height: Int = 800) {
    val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    init {
        activity.renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        activity.renderer.onSurfaceChanged(gl, width, height)
    }

    fun run(ms: Int) {
        repeat(ms / 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            activity.renderer.onDrawFrame(gl)
        }
    }

    fun find(name: String, node: DisplayObject = activity.renderer.getStage()): DisplayObject? {
        if (node.name == name) return node
        return (node as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { find(name, it) }
    }

    /** A down and an up on the surface at the centre of the named button's or object's bounds. */
    fun tap(name: String) {
        val target = checkNotNull(find("buttons")?.let { find(name, it) } ?: find(name)) { "nothing named $name" }
        val shown = generateSequence(listOf(target)) { level -> level.flatMap { (it as? DisplayObjectContainer)?.children.orEmpty() }.ifEmpty { null } }
            .flatten().first { it.getLocalBounds() != null }
        val b = shown.getLocalBounds()!!
        val x = shown.globalX + (b.x + b.width / 2) * shown.globalScaleX
        val y = shown.globalY + (b.y + b.height / 2) * shown.globalScaleY
        println("tap $name at ($x, $y)")
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.glSurfaceView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    fun actors(): List<String> = allNodes(activity.renderer.getStage()).filterIsInstance<Actor>().map { actor ->
        val spine = actor.content as? SpineDisplayObject
        val anim = spine?.animationState?.getCurrent(0)?.getAnimationName()
        "${actor.name} x=%.0f z=%.0f alpha=%.2f anim=$anim skin=${spine?.skeleton?.getSkin()}".format(actor.worldX, actor.worldZ, spine?.alpha)
    }

    private fun allNodes(node: DisplayObject): List<DisplayObject> =
        listOf(node) + ((node as? DisplayObjectContainer)?.children.orEmpty().flatMap { allNodes(it) })
}

/** What the block prints to standard output (the app's log), printed through as well. */
fun captureOutput(block: () -> Unit): String {
    val original = System.out
    val buffer = java.io.ByteArrayOutputStream()
    System.setOut(java.io.PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setOut(original)
    }
    return buffer.toString().also { print(it) }
}
