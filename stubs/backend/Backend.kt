// Stand-in for the servers behind the app's URLs: the enterprise portal (/appapi/v3/enterprise/*),
// the public API (/v2/*), the store page that the update check reads and the pre-register page.
// Not the real service: a small in-memory server for the tests and for trying the app, routed by
// path alone whatever host name the URL carries. Seed data: stubs/backend/seed.json. A code sent
// by email or SMS goes to stdout and to target/backend/mailbox.txt, never into a response.
package backend

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.function.BiFunction
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    private val dir = System.getProperty("backend.dir", "target/backend")
    private val seedFile = "stubs/backend/seed.json"
    private const val PASS = "changeit"
    private const val KEY = "backend.server"

    private class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")
    /** An error answer: status, the entries of its "error" array (field_name to desc), an optional "response". */
    private class Fail(val status: Int, val errors: List<Pair<String, String>>, val response: JSONObject? = null) :
        Exception(errors.first().second) {
        constructor(status: Int, field: String, desc: String, response: JSONObject? = null) : this(status, listOf(field to desc), response)
    }
    private class Member(val email: String, val ijuraId: String, val sub: JSONObject) { var device: JSONObject? = null }

    private lateinit var seed: JSONObject
    private val members = LinkedHashMap<String, Member>()       // enterprise users by email
    private val users = LinkedHashMap<String, JSONObject>()     // public users by ijura_id
    private val twilioIds = HashMap<String, String>()           // phone -> verification (twilio) id
    private val codes = HashMap<String, String>()               // email or phone -> last code sent
    private val fileTokens = HashMap<String, String>()          // token -> owner (email or public ijura_id)
    private val store = HashMap<String, String>()               // package -> published version
    private var nextId = 0
    private var served = 0                                      // requests answered since the last reset
    private val random = SecureRandom()

    /**
     * Starts the HTTPS (443) and HTTP (80) servers once per JVM and loads the seed data. Robolectric
     * loads this class again in each sandbox, so the running server is found through the system
     * properties (a JDK type that every class loader shares), not through a field of this class.
     */
    @JvmStatic fun start(): Unit = synchronized(System.getProperties()) {
        if (server() != null) return
        load()
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keys.load(it, PASS.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASS.toCharArray())
        // The first provider's TLS: under Robolectric that is Conscrypt, which keeps the JDK's own TLS from loading.
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // Unlike the real servers, which clients reach over the network, this one binds only the
        // loopback address on ports 443 and 80, so only a client on the same machine can reach it.
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        for (server in listOf(https, http)) server.createContext("/") { exchange(it) }
        // Threads inherit the daemon flag: started from a daemon thread, the servers never keep the JVM alive.
        Thread { https.start(); http.start() }.also { it.isDaemon = true; it.start(); it.join() }
        System.getProperties()[KEY] = BiFunction<String, Array<String>, String?> { op, args ->
            synchronized(this) {
                when (op) {
                    "lastCode" -> codes[address(args[0])]
                    "publish" -> { store[args[0]] = args[1]; null }
                    "served" -> served.toString()
                    else -> { load(); null }
                }
            }
        }
        println("[backend] serving https on 127.0.0.1:${https.address.port}, http on 127.0.0.1:${http.address.port}")
    }

    /** The last code sent to an email address or a phone number ("+" country code and number), or null. */
    @JvmStatic fun lastCode(to: String): String? = server()!!.apply("lastCode", arrayOf(to))

    /** Drops every account, device, code and token, and loads the seed data again. */
    @JvmStatic fun reset() { server()!!.apply("reset", arrayOf()) }

    /** How many requests were answered since the last reset. */
    @JvmStatic fun served(): Int = server()!!.apply("served", arrayOf())!!.toInt()

    /** Publishes a new version of a package on the store page. */
    @JvmStatic fun publish(packageName: String, version: String) { server()!!.apply("publish", arrayOf(packageName, version)) }

    @Suppress("UNCHECKED_CAST")
    private fun server() = System.getProperties()[KEY] as BiFunction<String, Array<String>, String?>?

    private fun load() {
        seed = JSONObject(File(seedFile).readText())
        members.clear(); users.clear(); twilioIds.clear(); codes.clear(); fileTokens.clear(); store.clear(); nextId = 0; served = 0
        seed.getJSONObject("store").let { s -> s.keys().forEach { store[it] = s.getString(it) } }
        val subs = seed.getJSONArray("subscriptions")
        for (i in 0 until subs.length()) {
            val sub = subs.getJSONObject(i)
            val list = sub.getJSONArray("members")
            for (j in 0 until list.length()) list.getJSONObject(j).let {
                members[it.getString("email")] = Member(it.getString("email"), it.getString("ijura_id"), sub)
            }
        }
        val devices = seed.getJSONArray("devices")
        for (i in 0 until devices.length()) devices.getJSONObject(i).let { members.getValue(it.getString("email")).device = it }
    }

    private fun exchange(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) { route(ex.requestMethod, ex.requestURI, ex.requestHeaders, if (body.isBlank()) JSONObject() else JSONObject(body)) }
        } catch (f: Fail) {
            val errors = JSONArray(f.errors.map { JSONObject().put("field_name", it.first).put("desc", it.second) })
            Reply(f.status, JSONObject().put("success", false).put("message", f.message).put("error", errors)
                .also { r -> f.response?.let { r.put("response", it) } }.toString())
        } catch (e: Exception) {
            Reply(400, JSONObject().put("success", false).put("message", "Bad request")
                .put("error", JSONArray().put(JSONObject().put("field_name", "").put("desc", e.toString()))).toString())
        }
        println("[backend] ${ex.requestMethod} ${ex.requestHeaders.getFirst("Host")}${ex.requestURI} -> ${reply.status}")
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, uri: java.net.URI, h: Headers, body: JSONObject): Reply {
        val path = uri.path.trimEnd('/')
        val p = path.split('/').filter { it.isNotEmpty() }
        val call = "$method ${p.getOrNull(0)}"
        served++
        return when {
            path.startsWith("/appapi/v3/enterprise/") -> enterprise("$method ${p[3]}", p.drop(4), h, body)
            p.getOrNull(0) == "v2" && p.size > 1 -> public("$method ${p[1]}", p.drop(2), h, body)
            method == "GET" && path.endsWith("/apps/details") -> storePage(query(uri)["id"])
            method == "GET" && seed.getJSONObject("pages").has(path) ->
                Reply(200, seed.getJSONObject("pages").getString(path), "text/html; charset=utf-8")
            else -> throw Fail(404, "", "No such page: $call")
        }
    }

    private fun enterprise(call: String, rest: List<String>, h: Headers, body: JSONObject): Reply = when (call) {
        "POST login" -> {
            val email = body.optString("email").trim().lowercase()
            if (email.isEmpty()) throw Fail(422, "email", "Email is required")
            val m = members[email] ?: throw Fail(401, "email", "Email is not registered with any subscription")
            val device = m.device
            // 200 only for the device registered with this email; the app then counts its info as submitted.
            if (device == null) throw Fail(401, "osUDID", "This device is not registered yet", memberJson(m, false))
            if (device.optString("osUDID") != body.optString("osUDID"))
                throw Fail(401, "osUDID", "This email is registered on another device", memberJson(m, false))
            ok("Login successful", memberJson(m, true))
        }
        "GET emailVerifications" -> {
            val email = need(h, "email").lowercase()
            need(h, "osudid")
            val m = members[email] ?: throw Fail(401, "email", "Email is not registered with any subscription")
            ok("A verification code has been sent to ${send(m.email)}")
        }
        "POST emailVerifications" -> {
            val code = body.optString("email_code").trim()
            if (code.isEmpty()) throw Fail(422, "email_code", "Verification code is required")
            val to = recipients(h).firstOrNull { codes[it] == code } ?: throw Fail(422, "email_code", "Invalid verification code")
            ok("Code verified successfully", JSONObject().put("verified", to))
        }
        "GET subscriptionCodeVerification" -> {
            val code = need(h, "subscription-code")
            val subs = seed.getJSONArray("subscriptions")
            val sub = (0 until subs.length()).map { subs.getJSONObject(it) }.firstOrNull { it.getString("subscription_code").equals(code, true) }
                ?: throw Fail(422, "subscription-code", "Invalid subscription code")
            ok("Subscription code verified", JSONObject().put("subscription_name", sub.getString("name"))
                .put("open_close", sub.getString("open_close")).put("sub_profile_type", sub.getString("sub_profile_type")))
        }
        "POST subscribers" -> {
            val m = members[body.optString("email").trim().lowercase()]
            validate(body, "full_name" to "Full name is required", "device_desc" to "Device description is required",
                "osUDID" to "Device id is required", extra = if (m == null) "email" to "Email is not registered with any subscription" else null)
            val sub = m!!.sub
            if (sub.getString("open_close") == "closed" && !body.optString("subscription_code").equals(sub.getString("subscription_code"), true))
                throw Fail(422, "subscription-code", "Invalid subscription code")
            val allowed = sub.getString("sub_profile_type").let { if (it == "both") listOf("byod", "fully_managed") else listOf(it) }
            val type = body.optString("profile_type").let { if (it == "" || it == "both") allowed.first() else it }
            if (type !in allowed) throw Fail(422, "profile_type", "Profile type $type is not allowed for this subscription")
            m.device = copy(body, "osUDID", "full_name", "phone_number", "country_calling_code", "country_code", "device_desc").put("profile_type", type)
            ok("Device registered successfully", memberJson(m, true))
        }
        "DELETE subscribers" -> {
            val id = need(h, "ijura-id")
            val m = members.values.firstOrNull { it.ijuraId == id && it.device != null } ?: throw Fail(400, "ijura-id", "Unable to delete device")
            m.device = null
            fileTokens.values.removeIf { it == m.email }
            ok("Device deleted successfully")
        }
        "POST filetoken" -> if (rest.isEmpty()) {
            val id = h.getFirst("ijura-id"); val udid = body.optString("osUDID")
            val m = members.values.firstOrNull { it.ijuraId == id || (udid != "" && it.device?.optString("osUDID") == udid) } ?: throw noUser()
            fileToken(m.email)
        } else throw Fail(405, "", "Method not allowed")
        "GET filetoken" -> {
            if (rest.size != 3 || rest[2] != "android") throw Fail(404, "", "File not found")
            if (fileTokens[need(h, "file-token")] != rest[0].lowercase()) throw Fail(401, "file-token", "Invalid file token")
            file(rest[1])
        }
        else -> throw Fail(404, "", "No such call: $call")
    }

    private fun public(call: String, rest: List<String>, h: Headers, body: JSONObject): Reply = when (call) {
        "POST verifications" -> {
            validate(body)
            ok("Phone number registered for verification", JSONObject().put("twilio_id", twilioId(phone(body))))
        }
        "GET verifications" -> {
            val id = need(h, "user-id")
            val phone = twilioIds.entries.firstOrNull { it.value == id }?.key ?: throw Fail(422, "user-id", "Unknown verification id")
            ok("A verification code has been sent to ${send(phone)}")
        }
        "POST users" -> {
            val email = body.optString("email").trim().lowercase()
            validate(body, "device_desc" to "Device description is required", "osUDID" to "Device id is required",
                extra = if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) "email" to "A valid email is required"
                else if (body.optString("profile_type") !in listOf("device", "parental_device")) "profile_type" to "Profile type must be device or parental_device"
                else null)
            val udid = body.getString("osUDID")
            if (users.values.any { it.getString("email") == email && it.getString("osUDID") != udid })
                throw Fail(422, "email", "Email is already registered")
            users.values.removeIf { it.getString("osUDID") == udid }
            val id = "PUB-${2001 + nextId++}"
            users[id] = copy(body, "osUDID", "phone_number", "country_calling_code", "country_code", "device_desc", "full_name", "profile_type")
                .put("email", email).put("ijura_id", id).put("twilio_id", twilioId(phone(body)))
            ok("User registered successfully", users[id])
        }
        "GET users" -> ok("User found", users[need(h, "ijura-id")] ?: throw Fail(400, "ijura-id", "Unable to find Device registration"))
        "PUT users" -> {
            val u = user(h)
            val email = body.optString("email").trim().lowercase().ifEmpty { u.getString("email") }
            if (users.values.any { it !== u && it.getString("email") == email }) throw Fail(422, "email", "Email is already registered")
            // A parental profile turned into a device profile needs the code emailed to the account.
            if (u.optString("profile_type") == "parental_device" && body.optString("profile_type") == "device") {
                val code = body.optString("email_code").trim()
                if (code.isEmpty()) throw Fail(422, "email_code", "Verification code is required for this change")
                if (codes[u.getString("email")] != code && codes[email] != code) throw Fail(422, "email_code", "Invalid verification code")
            }
            if (body.has("profile_type") && body.optString("profile_type") !in listOf("device", "parental_device"))
                throw Fail(422, "profile_type", "Profile type must be device or parental_device")
            for (k in listOf("device_desc", "full_name", "profile_type", "isAdult")) if (body.has(k)) u.put(k, body.get(k))
            ok("Profile updated successfully", u.put("email", email))
        }
        "DELETE users" -> {
            val u = users.remove(need(h, "ijura-id")) ?: throw Fail(400, "ijura-id", "Unable to delete device")
            fileTokens.values.removeIf { it == u.getString("ijura_id") }
            ok("User deleted successfully")
        }
        "POST emailVerifications" -> {
            val to = recipients(h).firstOrNull { a -> a in members || users.values.any { it.getString("email") == a } } ?: throw noUser()
            ok("A verification code has been sent to ${send(to)}")
        }
        "POST filetoken" -> fileToken(user(h).getString("ijura_id"))
        "GET servefile" -> {
            if (rest.size != 5 || rest[1] != "default" || rest[2] != "ssl") throw Fail(404, "", "File not found")
            val owner = fileTokens[rest[3]] ?: throw Fail(401, "file-token", "Invalid file token")
            if (owner !in users) throw noUser()
            file(rest[4])
        }
        else -> throw Fail(404, "", "No such call: $call")
    }

    private fun storePage(id: String?): Reply {
        val version = store[id] ?: throw Fail(404, "id", "No such app: $id")
        return Reply(200, "<!DOCTYPE html><html><head><title>$id</title></head><body><h1>$id</h1>" +
            "<div class=\"info\"><div>Current Version</div><span>$version</span></div></body></html>", "text/html; charset=utf-8")
    }

    private fun ok(message: String, response: JSONObject? = null) =
        Reply(200, JSONObject().put("success", true).put("message", message).also { r -> response?.let { r.put("response", it) } }.toString())

    private fun noUser() = Fail(401, "ijura-id", "User does not exist")

    private fun need(h: Headers, name: String): String =
        h.getFirst(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, name, "$name is empty")

    private fun user(h: Headers): JSONObject = users[need(h, "ijura-id")] ?: throw noUser()

    /** Fails with 422 and one entry per field: each named field blank, a phone number under 10 digits, and [extra]. */
    private fun validate(body: JSONObject, vararg required: Pair<String, String>, extra: Pair<String, String>? = null) {
        val errors = required.filter { body.optString(it.first).isBlank() }.toMutableList()
        if (body.optString("phone_number").count { it.isDigit() } < 10) errors += "phone_number" to "Phone number must have at least 10 digits"
        extra?.let { errors += it }
        if (errors.isNotEmpty()) throw Fail(422, errors)
    }

    private fun copy(from: JSONObject, vararg keys: String) = JSONObject().also { to -> keys.forEach { to.put(it, from.optString(it).trim()) } }

    private fun memberJson(m: Member, withDevice: Boolean) = JSONObject().apply {
        put("email", m.email); put("ijura_id", m.ijuraId); put("subscription_name", m.sub.getString("name"))
        for (k in listOf("open_close", "profile_type", "sub_profile_type", "network_coverage", "sub_status")) put(k, m.sub.getString(k))
        put("registered", withDevice && m.device != null)
        if (withDevice) m.device?.let { d -> d.keys().forEach { put(it, d.get(it)) } }
    }

    private fun phone(o: JSONObject) = address("+" + o.optString("country_calling_code") + o.optString("phone_number"))

    private fun address(to: String) = if ('@' in to) to.trim().lowercase() else "+" + to.filter { it.isDigit() }

    private fun twilioId(phone: String) = twilioIds.getOrPut(phone) { "TW-${100001 + twilioIds.size}" }

    /** Every email and phone that the identifying headers name, directly or through an account. */
    private fun recipients(h: Headers): Set<String> {
        val out = LinkedHashSet<String>()
        for (v in listOf("email", "osudid", "ijura-id", "user-id").mapNotNull { h.getFirst(it)?.trim()?.takeIf(String::isNotEmpty) }) {
            if ('@' in v) out += address(v)
            for (m in members.values) if (m.ijuraId == v || m.email == v.lowercase() || m.device?.optString("osUDID") == v)
                out += listOfNotNull(m.email, m.device?.let { phone(it) })
            for (u in users.values) if (v in listOf(u.getString("ijura_id"), u.getString("osUDID"), u.getString("twilio_id")) || u.getString("email") == v.lowercase())
                out += listOf(u.getString("email"), phone(u))
            twilioIds.entries.filter { it.value == v }.forEach { out += it.key }
        }
        return out
    }

    /** Issues a new 6-digit code to an email or phone and delivers it to the log and the mailbox file. */
    private fun send(to: String): String {
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[to] = code
        val line = "${java.time.LocalDateTime.now()} ${if ('@' in to) "EMAIL" else "SMS"} to $to: your verification code is $code"
        println("[backend] $line")
        File(dir).mkdirs()
        File(dir, "mailbox.txt").appendText(line + "\n")
        return to
    }

    private fun fileToken(owner: String): Reply {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fileTokens[token] = owner
        return ok("File token issued", JSONObject().put("file_token", token))
    }

    private fun file(type: String): Reply {
        val files = seed.getJSONObject("files")
        val text = when {
            type == "ssl" -> files.getString("ssl")
            (0 until seed.getJSONArray("profile_file_types").length()).any { seed.getJSONArray("profile_file_types").getString(it) == type } -> files.getString("profile")
            else -> throw Fail(404, "fileType", "File not found")
        }
        return Reply(200, text, "text/plain; charset=utf-8")
    }

    private fun query(uri: java.net.URI): Map<String, String> = (uri.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
