// Stand-in for the remote config service: answers from local defaults only.
package remoteconfig

class RemoteConfig {
    val defaults = mutableMapOf("ad_set_location" to false)

    fun getBoolean(key: String) = defaults[key] ?: false
}
