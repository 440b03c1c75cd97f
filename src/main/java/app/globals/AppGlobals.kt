package app.globals

import android.annotation.SuppressLint
import app.callback.PendingCallback
import app.landscape.LandscapeStorage
import app.map.MapFactory

/**
 * Every lateinit property throws UninitializedPropertyAccessException if read before it is
 * assigned, so startup code must set all of them first.
 */
object AppGlobals {
    /** Landscape storage; must be set before any usage */
    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    lateinit var landscapeStorage: LandscapeStorage
    /** Sign-in client access; must be set before any usage */
    @JvmStatic
    lateinit var signInClientAccess: SignInClientAccess
    /** Dynamic links implementation; must be set before any usage */
    @JvmStatic
    lateinit var dynamicLinks: DynamicLinks
    /** Map factory; must be set before any usage */
    @JvmStatic
    lateinit var mapFactory: MapFactory

    /** FileProvider authority; must be set before any usage */
    @JvmStatic
    lateinit var fileProviderAuthority: String

    /**
     * Nullable and starts null; readers must handle its absence.
     */
    @JvmStatic
    var pendingCallback: PendingCallback? = null
}
