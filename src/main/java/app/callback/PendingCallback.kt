package app.callback

/** A callback waiting for the app to come up. */
class PendingCallback(val action: () -> Unit)
