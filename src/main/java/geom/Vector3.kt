/*
 * A plain mutable 3D float vector with no operations of its own.
 */
package geom

class Vector3(var x: Float, var y: Float, var z: Float)
