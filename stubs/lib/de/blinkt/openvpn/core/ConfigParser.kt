// Stand-in for the VPN engine's config parser (de.blinkt.openvpn.core.ConfigParser): the VPN
// engine is a device-level service that is not available here. Reads OpenVPN config (.ovpn) text
// into the profile type c.a.a.a.
package de.blinkt.openvpn.core

import c.a.a.a
import java.io.BufferedReader
import java.io.Reader

class ConfigParser {

    /** Each directive with the argument lists of its lines; an inline <tag> block gives [tag, body]. */
    private val options = LinkedHashMap<String, MutableList<List<String>>>()

    class ConfigParseError(message: String) : Exception(message)

    /** Reads directives line by line; "#" and ";" lines are comments. Throws on an unclosed block or quote. */
    fun parseConfig(reader: Reader) {
        val lines = BufferedReader(reader).readLines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i++].trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            if (line.startsWith("<")) {
                if (line.startsWith("</") || !line.endsWith(">")) throw ConfigParseError("Unexpected line: $line")
                val tag = line.substring(1, line.length - 1)
                val body = StringBuilder()
                while (true) {
                    if (i >= lines.size) throw ConfigParseError("No closing </$tag> found")
                    val inner = lines[i++]
                    if (inner.trim() == "</$tag>") break
                    body.append(inner).append('\n')
                }
                options.getOrPut(tag) { ArrayList() }.add(listOf(tag, body.toString()))
            } else {
                val args = splitArgs(line)
                options.getOrPut(args[0]) { ArrayList() }.add(args)
            }
        }
    }

    /** Builds the profile; a config without a remote, or with a port that is not a number, is an error. */
    fun convertProfile(): a {
        val profile = a()
        val remotes = options["remote"] ?: throw ConfigParseError("No remote given")
        val defaultPort = value("port") ?: "1194"
        val defaultProto = value("proto") ?: "udp"
        for (remote in remotes) {
            if (remote.size < 2) throw ConfigParseError("remote without a host")
            val port = (remote.getOrNull(2) ?: defaultPort).toIntOrNull()
                ?: throw ConfigParseError("Bad port: " + remote.joinToString(" "))
            profile.connections.add(a.Connection(remote[1], port, remote.getOrNull(3) ?: defaultProto))
        }
        profile.o = value("tls-auth")
        return profile
    }

    private fun value(name: String): String? = options[name]?.last()?.getOrNull(1)

    /** Splits on blanks; double quotes group words and a backslash escapes the next character. */
    private fun splitArgs(line: String): List<String> {
        val args = ArrayList<String>()
        val current = StringBuilder()
        var inQuotes = false
        var hasArg = false
        var i = 0
        while (i < line.length) {
            val c = line[i++]
            when {
                c == '\\' && i < line.length -> { current.append(line[i++]); hasArg = true }
                c == '"' -> { inQuotes = !inQuotes; hasArg = true }
                c.isWhitespace() && !inQuotes -> {
                    if (hasArg) args.add(current.toString())
                    current.setLength(0)
                    hasArg = false
                }
                else -> { current.append(c); hasArg = true }
            }
        }
        if (inQuotes) throw ConfigParseError("Unclosed quote: $line")
        if (hasArg) args.add(current.toString())
        return args
    }
}
