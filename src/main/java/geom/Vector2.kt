/*
 * A mutable 2D float vector. The operators and their named aliases build new vectors, while
 * normalize and limit rescale this vector in place.
 */
package geom

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2D vector. Arithmetic returns new vectors; normalize() and limit() change this one.
 */
class Vector2(var x: Float, var y: Float) {
    constructor(value: Float) : this(value, value)

    operator fun plus(v: Vector2) = Vector2(x + v.x, y + v.y)
    operator fun minus(v: Vector2) = Vector2(x - v.x, y - v.y)
    operator fun times(s: Float) = Vector2(x * s, y * s)

    fun add(v: Vector2) = this + v
    fun sub(v: Vector2) = this - v
    fun subtract(v: Vector2) = this - v
    fun mult(s: Float) = this * s
    fun scale(s: Float) = this * s
    fun divide(s: Float) = Vector2(x / s, y / s)
    fun multiply(v: Vector2) = Vector2(x * v.x, y * v.y)
    fun copy() = Vector2(x, y)

    fun dot(v: Vector2) = x * v.x + y * v.y
    fun lengthSquared() = x * x + y * y
    fun length() = sqrt(lengthSquared())

    /** Angle to the horizontal axis in radians, 0 to pi/2, whatever the signs. */
    fun angle() = atan2(abs(y), abs(x))

    /**
     * Copies first, so this vector keeps its length.
     */
    fun normalized() = copy().normalize()

    /**
     * A zero-length vector is left as it is, so there is no division by zero.
     */
    fun normalize(): Vector2 {
        val length = length()
        if (length > 0f) {
            x /= length
            y /= length
        }
        return this
    }

    /**
     * Shrinks to length max and keeps the direction: (6, 8) with max 5 becomes (3, 4), and shorter
     * vectors stay as they are.
     */
    fun limit(max: Float) {
        val length = length()
        if (length > max) {
            x = x / length * max
            y = y / length * max
        }
    }

    /** Rotated by the given degrees. */
    fun rotate(degrees: Float): Vector2 {
        // Standard 2D rotation matrix: (1, 0) rotated by 90 gives about (0, 1).
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vector2(x * c - y * s, x * s + y * c)
    }

    override fun toString() = "($x, $y)"
}
