/*
 * Lets scene code refer to SpineActor under the name ActorObject.
 */
package scene

typealias ActorObject = app.spine.actor.SpineActor
