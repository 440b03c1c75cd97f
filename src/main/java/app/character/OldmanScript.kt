package app.character

/** The old man's random activities. */
typealias OldmanScript = FitnessScript
