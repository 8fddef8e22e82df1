package com.miritra.bordlog.desktop

import com.miritra.bordlog.desktop.data.Ablage
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.PcSync
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.data.StatePackage
import com.miritra.bordlog.desktop.data.WebDavSource
import com.miritra.bordlog.desktop.ui.Gate
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared test support. Surefire already puts the Java Preferences root, user.home and
 * LOCALAPPDATA (thus Ablage.basis) under target/, so Settings and the local data folder never
 * touch the real user.
 *
 * - [webdav]: starts the local WebDAV server (`bash stubs/webdav/start.sh`, lighttpd on
 *   127.0.0.1:8089, user/password bordlog) once per JVM, creates a fresh base folder with
 *   state/, Fahrzeugbilder/ and Fahrzeugscheine/ and points Settings (url, user, password, base)
 *   and PcSync.sessionPassword at it. Returns the base folder name.
 * - [register]: starts the register stand-in (`stubs/register/server.py`, 127.0.0.1:8090, refuses
 *   every call) once per JVM unless it already answers; the tests' bordlog.registerUrl points there.
 * - [leereAblage]: empties the local state/ and media/ folders.
 * - [syncBereit]: [webdav] + [leereAblage] + [gebundenerPc], the start of every sync test;
 *   [eigeneDatei] is the PC's local own package, [laden] a fresh load as the app does it.
 * - [gebundenerPc] / [ungebunden]: arrange a bound (or unbound) PC in the TEST prefs only.
 * - [paket], [fahrzeug], [fahrer], [fahrt], [obj]: build format-1 state packages;
 *   [legePaket] puts one on the server, [fleetAus] merges packages into a Fleet without network.
 */
object TestSupport {
    const val DAV_URL = "http://127.0.0.1:8089/dav/files/bordlog"
    const val DAV_USER = "bordlog"
    const val DAV_PASSWORD = "bordlog"

    private val client = OkHttpClient()
    private val auth = Credentials.basic(DAV_USER, DAV_PASSWORD)
    @Volatile private var gestartet = false
    @Volatile private var registerGestartet = false

    private val root: File get() = generateSequence(File("").absoluteFile) { it.parentFile }
        .first { File(it, "stubs/webdav/start.sh").exists() }

    /** Starts the test server if needed; fresh base folder; Settings point at it. */
    fun webdav(): String {
        if (!gestartet) {
            val p = ProcessBuilder("bash", "stubs/webdav/start.sh").directory(root).inheritIO().start()
            check(p.waitFor() == 0) { "stubs/webdav/start.sh failed" }
            gestartet = true
        }
        val base = "T" + UUID.randomUUID().toString().take(8)
        for (d in listOf(base, "$base/state", "$base/Fahrzeugbilder", "$base/Fahrzeugscheine")) dav("MKCOL", d)
        Settings.url = DAV_URL
        Settings.user = DAV_USER
        Settings.password = DAV_PASSWORD
        Settings.base = base
        PcSync.sessionPassword = DAV_PASSWORD
        return base
    }

    private fun registerAntwortet() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 8090), 500) } }.isSuccess

    /** Starts the register stand-in (stubs/register/server.py on 127.0.0.1:8090) unless it answers. */
    @Synchronized fun register() {
        if (registerGestartet || registerAntwortet()) { registerGestartet = true; return }
        val p = ProcessBuilder("python3", "stubs/register/server.py", "8090").directory(root)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        var versuche = 0
        while (!registerAntwortet()) {
            check(++versuche < 50) { "stubs/register/server.py does not answer on 8090" }
            Thread.sleep(200)
        }
        registerGestartet = true
    }

    /** One WebDAV request against the test server; returns the HTTP status code. */
    fun dav(method: String, path: String, body: String? = null): Int {
        val rb = body?.toByteArray()?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("$DAV_URL/$path").header("Authorization", auth).method(method, rb).build()
        return client.newCall(req).execute().use { it.code }
    }

    /** Text of a file on the test server, null if missing. */
    fun holeDatei(path: String): String? {
        val req = Request.Builder().url("$DAV_URL/$path").header("Authorization", auth).get().build()
        return client.newCall(req).execute().use { if (it.code == 404) null else it.body!!.string() }
    }

    /** Puts a package as `<base>/state/<name>.json`. */
    fun legePaket(name: String, json: String) {
        check(dav("PUT", "${Settings.base}/state/$name.json", json) in 200..299)
    }

    /** Empties the local state/ and media/ folders (Ablage under target/test-home). */
    fun leereAblage() {
        for (d in listOf("state", "media")) Ablage.ordner(d).listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Fresh server base, empty local folders, bound PC; returns the base folder name. */
    fun syncBereit(): String = webdav().also { leereAblage(); gebundenerPc() }

    /** The local working copy of the PC's own package. */
    fun eigeneDatei() = File(Ablage.ordner("state"), "${Settings.pcKennung}.json")

    /** A fresh load of the fleet from the test server, as the app does it. */
    fun laden(): Fleet = WebDavSource(Settings.url, Settings.user, PcSync.sessionPassword).loadFleet(Settings.base)

    /** A bound PC in the test prefs only: token set, not revoked, no expiry; the register stand-in answers. */
    fun gebundenerPc() {
        register()
        Settings.pcToken = "test-token"
        Settings.pcRevoked = false
        Settings.pcLicenseUntil = 0L
        Gate.refresh()
    }

    /** Back behind the licence gate. */
    fun ungebunden() {
        Settings.clearBinding()
        Gate.refresh()
    }

    fun obj(vararg p: Pair<String, Any?>): JSONObject = JSONObject().apply { p.forEach { (k, v) -> put(k, v) } }

    fun fahrzeug(uuid: String, kennzeichen: String, km: Long = 10_000L, updatedAt: Long = 1_000L) = obj(
        "uuid" to uuid, "numberplate" to kennzeichen, "name" to "Wagen $kennzeichen",
        "initialMileage" to km, "currentMileage" to km, "updatedAt" to updatedAt,
    )

    fun fahrer(uuid: String, name: String, admin: Boolean = false, updatedAt: Long = 1_000L) = obj(
        "uuid" to uuid, "name" to name, "isAdmin" to admin, "createdAt" to 1L, "updatedAt" to updatedAt,
    )

    /** A booked trip (bookedAt = createdAt + 1, so not the legacy fallback). */
    fun fahrt(uuid: String, vehicleUuid: String, driverUuid: String?, startKm: Long, endKm: Long,
              startTs: Long, purpose: String = "Kunde", updatedAt: Long = 1_000L) = obj(
        "uuid" to uuid, "vehicleUuid" to vehicleUuid, "driverUuid" to driverUuid,
        "categoryKey" to "Business", "purpose" to purpose, "distanceKm" to (endKm - startKm).toDouble(),
        "startMileage" to startKm, "endMileage" to endKm, "startTs" to startTs, "endTs" to startTs + 3_600_000L,
        "startAddress" to "A", "endAddress" to "B", "source" to "MANUAL",
        "createdAt" to startTs, "bookedAt" to startTs + 1, "updatedAt" to updatedAt,
    )

    /** A format-1 package text. */
    fun paket(deviceId: String, vehicles: List<JSONObject> = emptyList(), drivers: List<JSONObject> = emptyList(),
              trips: List<JSONObject> = emptyList(), audit: List<JSONObject> = emptyList(),
              exportedAt: Long = System.currentTimeMillis(), extra: Map<String, Any?> = emptyMap()): String =
        obj("format" to 1, "deviceId" to deviceId, "exportedAt" to exportedAt,
            "vehicles" to JSONArray(vehicles), "drivers" to JSONArray(drivers), "trips" to JSONArray(trips),
            "refuelings" to JSONArray(), "audit" to JSONArray(audit)).apply { extra.forEach { (k, v) -> put(k, v) } }
            .toString()

    /** Merges package texts into a Fleet as loadFleet does, without network. */
    fun fleetAus(vararg pakete: String): Fleet =
        StatePackage.merge(pakete.map { StatePackage.parse(it) to StatePackage.tombstones(it) })
}
