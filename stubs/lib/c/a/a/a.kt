// Stand-in for the VPN engine's profile type (c.a.a.a, name as the app calls it): the VPN engine is
// a device-level service that is not available here. Holds what ConfigParser read from an .ovpn
// file.
package c.a.a

class a {
    /** The profile's name. */
    @JvmField
    var e: String? = null

    /** The tls-auth key: the inline <tls-auth> block, or the file the config names. */
    @JvmField
    var o: String? = null

    val connections = ArrayList<Connection>()

    data class Connection(val host: String, val port: Int, val proto: String)
}
