/*
 * Holds the shared Advertising; assign it before any ad code reads it.
 */
package yo.lib.mp.model.ad

import advertising.Advertising

object YoAdvertisingAccess {
    @JvmStatic
    lateinit var advertising: Advertising
}
