// Stand-in for the engine's ad load error (rs.lib): carries the ad network's error code.
package rs.lib.mp.ad

import rs.lib.mp.RsError

class AdLoadError(val errorCode: Int) : RsError("adLoadError", "Ad load error $errorCode")
