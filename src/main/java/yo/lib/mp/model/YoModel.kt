package yo.lib.mp.model

import remoteconfig.RemoteConfig
import yo.lib.mp.model.location.LocationInfoCollection

object YoModel {
    val locationManager = LocationManager()
    val remoteConfig = RemoteConfig()
}

class LocationManager {
    private var selectedId: String? = null

    fun getSelectedId() = selectedId

    fun setSelectedId(id: String?) {
        selectedId = id
    }

    /** The id itself when a location is known under it, else null. */
    fun resolveId(id: String?): String? = id?.takeIf { LocationInfoCollection.getOrNull(it) != null }
}
