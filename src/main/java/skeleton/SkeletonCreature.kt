/*
 * Lets the skeleton package refer to SpineActor as SkeletonCreature.
 */
package skeleton

typealias SkeletonCreature = app.spine.actor.SpineActor
