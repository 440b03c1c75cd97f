/*
 * Lets code in the creature package refer to SpineActor as SkeletonCreature.
 */
package creature

typealias SkeletonCreature = app.spine.actor.SpineActor
