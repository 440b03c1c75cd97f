// Stand-in for the engine's Spine types (rs.lib): the listener and event of the native runtime;
// the engine's Spine object and track entry are the app's own SpineDisplayObject and TrackEntry.
package rs.lib.mp.spine

typealias SpineObject = app.spine.SpineDisplayObject
typealias SpineTrackEntry = app.spine.TrackEntry

class SpineEvent(val type: String, val animationName: String)

interface SpineAnimationStateListener {
    fun eventSkipped(e: SpineEvent) {}

    fun eventOccurred(e: SpineEvent) {}

    fun complete(e: SpineEvent) {}
}
