/*
 * A global registry of locations by id, where adding under an existing id replaces that entry. get
 * throws for unknown ids, and getOrNull returns null.
 */
package yo.lib.mp.model.location

class EarthPosition(val latitude: Double, val longitude: Double)

class LocationInfo(val id: String, val earthPosition: EarthPosition)

object LocationInfoCollection {
    private val infos = mutableMapOf<String, LocationInfo>()

    fun add(info: LocationInfo) {
        infos[info.id] = info
    }

    fun get(id: String): LocationInfo = infos[id] ?: throw NoSuchElementException("no location $id")

    fun getOrNull(id: String?): LocationInfo? = id?.let { infos[it] }
}
