/*
 * Holds a latitude, longitude and accuracy, each zero until set, read through properties and
 * written through setter methods.
 */
package geolocation

class GeoLocation {
    private var lat = 0.0
    private var lon = 0.0
    private var acc = 0f

    val latitude get() = lat
    val longitude get() = lon
    val accuracy get() = acc

    fun setLatitude(value: Double) {
        lat = value
    }

    fun setLongitude(value: Double) {
        lon = value
    }

    fun setAccuracy(value: Float) {
        acc = value
    }
}
