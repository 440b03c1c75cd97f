/*
 * Lets the geometry package use geom's Vector2 and Vector3 types.
 */
package geometry

typealias Vector2 = geom.Vector2
typealias Vector3 = geom.Vector3
