package com.miritra.bordlog.desktop.data

import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Der WebDAV-Kanal zur Flotte: liest die Geraetepakete unter
 * Basisordner/state/ per Basic-Auth und schreibt das eigene Paket
 * sowie Mediendateien zurueck.
 */
class WebDavSource(
    private val baseUrl: String,
    private val user: String,
    private val password: String
) {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Built once, so new credentials need a new instance.
     */
    private val auth = Credentials.basic(user, password)

    private fun url(relative: String) =
        "${baseUrl.trimEnd('/')}/${relative.trimStart('/')}"

    /**
     * Volltext einer Datei, null wenn es sie nicht gibt.
     */
    fun get(relative: String): String? {
        val req = Request.Builder()
            .url(url(relative))
            .header("Authorization", auth)
            .get()
            .build()
        // A 404 gives null, other non-2xx codes throw, and a missing body also gives null.
        client.newCall(req).execute().use { res ->
            if (res.code == 404) return null
            if (!res.isSuccessful) throw HttpException(res.code, relative)
            return res.body?.string()
        }
    }

    /** Binaerdatei, null wenn es sie nicht gibt. */
    fun getBytes(relative: String): ByteArray? {
        val req = Request.Builder()
            .url(url(relative))
            .header("Authorization", auth)
            .get()
            .build()
        client.newCall(req).execute().use { res ->
            if (res.code == 404) return null
            if (!res.isSuccessful) throw HttpException(res.code, relative)
            return res.body?.bytes()
        }
    }

    /**
     * Laedt eine Mediendatei hoch - niemals in den state-Ordner.
     */
    fun putMedia(relative: String, bytes: ByteArray, contentType: String) {
        // Any path containing "/state/" is rejected with IllegalArgumentException.
        require(!relative.contains("/state/")) { "niemals in den state-Ordner" }
        val req = Request.Builder()
            .url(url(relative))
            .header("Authorization", auth)
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw HttpException(res.code, relative)
        }
    }

    /**
     * Ordnerinhalt per PROPFIND Depth 1. Liefert die kurzen Namen.
     */
    fun list(relative: String): List<String> {
        // An empty PROPFIND body asks the server for all properties.
        val body = RequestBody.create(null, ByteArray(0))
        val req = Request.Builder()
            .url(url(relative))
            .header("Authorization", auth)
            .header("Depth", "1")
            .method("PROPFIND", body)
            .build()
        client.newCall(req).execute().use { res ->
            if (res.code == 404) return emptyList()
            if (!res.isSuccessful) throw HttpException(res.code, relative)
            // Regel statt Parser: jeder href-Wert einzeln, der kurze Name
            // ist das letzte Pfadstueck. Das Tag darf ein Prefix haben
            // (<href>, <d:href>, <ns0:href>).
            val xml = res.body?.string().orEmpty()
            // Matches href tags with or without a prefix. The listed folder is itself an href, so
            // "/dav/BordLog/state/" yields "state"; callers filter by ".json".
            // "/x/state/A%20B.json" becomes "A B.json". A literal '+' in a path stays a '+', so it
            // is escaped before URLDecoder, which would turn it into a space.
            return Regex(
                """<[^>]*href>([^<]+)</[^>]*href>""",
                RegexOption.IGNORE_CASE
            ).findAll(xml)
                .map { URLDecoder.decode(it.groupValues[1].replace("+", "%2B"), "UTF-8") }
                .map { it.trimEnd('/').substringAfterLast('/') }
                .filter { it.isNotBlank() }
                .toList()
        }
    }

    /**
     * Alle Geraetepakete unter base/state lesen und mit dem eigenen
     * Paket aus PcSync zusammenziehen. Unlesbare fremde Pakete landen
     * in der Liste der unlesbaren Dateien.
     */
    fun loadFleet(base: String): Fleet {
        val lokalRaw: String? = PcSync.eigenesPaket()
        val eigene = "${Settings.pcKennung}.json"
        val alleDateien = list("$base/state")
            .filter { it.endsWith(".json", ignoreCase = true) }.sorted()
        val fremdeDateien = alleDateien.filterNot {
            // The own file counts as foreign unless a local package exists; without one, the
            // server copy is the only source for it.
            lokalRaw != null && it.equals(eigene, ignoreCase = true)
        }
        if (alleDateien.isEmpty()) throw Exception(
            "Unter \"$base/state\" liegt kein Geraetepaket. " +
                "Stimmt der Basisordner? Aeltere Installationen " +
                "nutzen \"TrakTi\" statt \"BordLog\"."
        )
        val unlesbar = mutableListOf<String>()
        // Was beim vorigen Lesen schon gemeldet wurde, wird nicht
        // noch einmal protokolliert.
        val schonGemeldet = zuletztUnlesbar
        val gemeldet = mutableListOf<String>()
        val parsed = alleDateien.mapNotNull { name ->
            val eigenesDa = lokalRaw != null &&
                name.equals(eigene, ignoreCase = true)
            val s = get("$base/state/$name")
            if (s == null) {
                // Failures of the own file stay out of the unreadable list when a local package
                // exists, but they are still remembered and logged.
                if (!eigenesDa) unlesbar += name
                gemeldet += name
                if (name !in schonGemeldet) ErrorLog.log(
                    "WebDav",
                    "Geraetepaket \"$name\" war beim Lesen nicht mehr da (404)."
                )
                return@mapNotNull null
            }
            runCatching {
                StatePackage.parse(s) to StatePackage.tombstones(s)
            }.onFailure {
                if (!eigenesDa) unlesbar += name
                gemeldet += name
                if (name !in schonGemeldet) ErrorLog.log(
                    "WebDav",
                    "Geraetepaket \"$name\" nicht lesbar: " +
                        (it.message ?: it.toString())
                )
            }.getOrNull()
        }
        // Throws only when foreign files exist and none parsed. A lone unreadable own file is
        // tolerated because the local copy replaces it.
        if (fremdeDateien.isNotEmpty() && parsed.isEmpty()) throw Exception(
            "Die Geraetepakete konnten nicht gelesen werden - anderes Datenformat?"
        )
        // Das eigene Paket noch einmal frisch holen, sonst der Stand vom Anfang.
        val s = PcSync.eigenesPaket() ?: lokalRaw
        val lokal = s?.let {
            runCatching {
                StatePackage.parse(it) to StatePackage.tombstones(it)
            }.getOrNull()
        }
        // Any failure here, HTTP errors included, leaves name and receiptsFolder empty.
        val fleetJson = runCatching {
            get("$base/fleet.json")?.let { JSONObject(it) }
        }.getOrNull()
        val fleet = StatePackage.merge(
            if (lokal != null) parsed + lokal else parsed
        ).copy(
            name = fleetJson?.optString("name").orEmpty(),
            receiptsFolder = fleetJson?.optString("receiptsFolder").orEmpty(),
            deviceCount = alleDateien.size,
            unlesbarePakete = unlesbar
        )
        // Replaced only after a successful pass; an exception above keeps the previous names.
        zuletztUnlesbar = gemeldet
        return fleet
    }

    /**
     * Das eigene Geraetepaket schreiben.
     */
    fun putOwnState(relative: String, raw: String) {
        // Accepts any path containing "/state/", not only the own file.
        require("/state/" in relative) { "nur das eigene Geraetepaket" }
        val req = Request.Builder()
            .url(url(relative))
            .header("Authorization", auth)
            .put(raw.toByteArray().toRequestBody(
                "application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw HttpException(res.code, relative)
        }
    }

    /**
     * Probe-Lauf: Zahl der gefundenen Geraetepakete.
     */
    fun probe(base: String): Int =
        list("$base/state").count { it.endsWith(".json", ignoreCase = true) }

    class HttpException(val code: Int, val path: String) : Exception(
        when (code) {
            401 -> "Anmeldung abgelehnt (401). Benutzername oder Passwort stimmen nicht."
            403 -> "Zugriff verweigert (403). Das Konto darf diesen Ordner nicht lesen."
            /**
             * The GET and PROPFIND calls return null or empty on 404, so this message comes from
             * the PUT calls.
             */
            404 -> "Nicht gefunden (404): $path"
            else -> "Serverfehler $code bei $path"
        }
    )

    private companion object {
        /**
         * Namen, die beim vorigen loadFleet schon als nicht lesbar
         * gemeldet wurden.
         */
        @Volatile var zuletztUnlesbar: List<String> = emptyList()
    }
}
