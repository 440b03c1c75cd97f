/*
 * Float interpolation, clamping and smoothstep easing; ease clamps t first, so values outside 0..1
 * give 0 or 1.
 */
package math

object MathUtil {
    fun lerp(from: Float, to: Float, t: Float) = from + (to - from) * t

    fun clamp(value: Float, min: Float, max: Float) = value.coerceIn(min, max)

    fun clamp01(value: Float) = clamp(value, 0f, 1f)

    /** Smoothstep: slow at both ends, 0.5 at 0.5. */
    fun ease(t: Float): Float {
        val c = clamp01(t)
        return c * c * (3f - 2f * c)
    }
}
