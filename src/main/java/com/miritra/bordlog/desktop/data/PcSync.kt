package com.miritra.bordlog.desktop.data

import java.io.File
import java.math.BigDecimal
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Korrektur-Kanal des Verwalters: der PC ist ein weiteres Gerät mit einem eigenen Zustandspaket
 * (Format 1) unter `<Basisordner>/state/<pcKennung>.json`. Jede Änderung am PC (Fahrer, Fahrzeug,
 * Fahrt, Reifensatz, Verbrauchsflagge, Löschspur, Audit) landet in diesem Paket; die anderen Geräte
 * führen es wie jedes Handy-Paket zusammen (neuestes updatedAt gewinnt).
 *
 * Die Arbeitskopie liegt lokal in `Ablage/state/<pcKennung>.json`. [stapel] ändert sie in einem
 * Zug, [hochladen] legt sie auf den Server. Bis das gelungen ist, bleibt die Datei
 * `<pcKennung>.upload-offen` liegen ([uploadOffen]).
 */
object PcSync {

    /** WebDAV-Kennwort dieser Sitzung; wird nie gespeichert. */
    @Volatile var sessionPassword: String = ""

    /** Prozessweite Sperre um jedes Lesen und Schreiben der Arbeitskopie (wiedereintrittsfähig). */
    private val sperre = Any()

    /** Die Arbeitskopie des laufenden [stapel]; null außerhalb. Nur unter [sperre] benutzt. */
    private var arbeit: JSONObject? = null

    private val LISTEN = listOf(
        "vehicles", "drivers", "trips", "refuelings", "tyreSets", "consumptionFlags", "audit",
        "logbookGaps", "deletedVehicles", "deletedTrips", "deletedDrivers",
    )

    private fun datei(): File = File(Ablage.ordner("state"), "${Settings.pcKennung}.json")
    private fun offenMarke(): File = File(Ablage.ordner("state"), "${Settings.pcKennung}.upload-offen")

    /** Serverpfad des eigenen Pakets; auch bei leerem Basisordner mit "/state/". */
    private fun serverPfad(): String = "${Settings.base}/state/${Settings.pcKennung}.json"

    private fun quelle(): WebDavSource =
        WebDavSource(Settings.url, Settings.user, sessionPassword.ifBlank { Settings.password })

    // ------------------------------------------------------------------------------------------
    // Stapel und Hochladen
    // ------------------------------------------------------------------------------------------

    /**
     * Ein Stapel ist eine lokale Transaktion: alle Schreibaufrufe in [block] wirken auf eine
     * Arbeitskopie, die erst nach dem fehlerfreien Ende des Blocks (atomar) in die lokale Datei
     * geht. Wirft der Block, bleibt die Datei, wie sie war. Ein innerer Stapel schließt sich dem
     * äußeren an. Hochgeladen wird hier nichts.
     */
    fun stapel(block: () -> Unit) {
        synchronized(sperre) {
            if (arbeit != null) { block(); return }
            val paket = ladeArbeitskopie()
            arbeit = paket
            try {
                block()
            } finally {
                arbeit = null
            }
            paket.put("exportedAt", System.currentTimeMillis())
            // Die Marke zuerst: scheitert danach das Schreiben, wird nur Unverändertes erneut hochgeladen.
            offenMarke().writeText(paket.optLong("exportedAt").toString())
            schreibe(paket.toString())
        }
    }

    /** Lokale Datei, sonst die Serverkopie (404 ⇒ neues Paket); nie leer über einer vorhandenen. */
    private fun ladeArbeitskopie(): JSONObject {
        val f = datei()
        val roh = if (f.exists()) f.readText(Charsets.UTF_8) else quelle().get(serverPfad())
        val p = if (roh != null) JSONObject(roh) else JSONObject()
        p.put("format", StatePackage.SUPPORTED_FORMAT)
        p.put("deviceId", Settings.pcKennung)
        for (k in LISTEN) if (p.optJSONArray(k) == null) p.put(k, JSONArray())
        return p
    }

    /** Erst nach `.teil`, dann an den Platz geschoben - eine halbe Datei gibt es so nie. */
    private fun schreibe(text: String) {
        val ziel = datei()
        val teil = File(ziel.parentFile, "${ziel.name}.teil")
        teil.writeText(text, Charsets.UTF_8)
        try {
            Files.move(teil.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(teil.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Legt das lokale Paket als `<Basisordner>/state/<pcKennung>.json` auf den Server. Ohne lokales
     * Paket geschieht nichts. Fehler werden weitergeworfen.
     */
    fun hochladen() {
        check(Settings.darfSchreiben) { "Schreiben gesperrt" }
        val raw = eigenesPaket() ?: return
        quelle().putOwnState(serverPfad(), raw)
        // Die Marke fällt nur, wenn seit dem Lesen kein neuer Stapel dazukam.
        synchronized(sperre) { if (eigenesPaket() == raw) offenMarke().delete() }
    }

    /** Wahr, solange eine gespeicherte Änderung noch nicht hochgeladen ist. */
    fun uploadOffen(): Boolean = synchronized(sperre) { offenMarke().exists() && datei().exists() }

    /** Text des lokalen eigenen Pakets oder null. Kein Netzzugriff. */
    fun eigenesPaket(): String? = synchronized(sperre) {
        datei().takeIf { it.exists() }?.readText(Charsets.UTF_8)
    }

    private fun eigenesJson(): JSONObject? =
        eigenesPaket()?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Die uuids der Fahrten im eigenen Paket. */
    fun eigenePaketZeilen(): Set<String> {
        val a = eigenesJson()?.optJSONArray("trips") ?: return emptySet()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("uuid")?.ifBlank { null } }.toSet()
    }

    /** refuelingUuid → (Stempel, aktiv) aus dem eigenen Paket. */
    fun eigeneFlaggenMitStempel(): Map<String, Pair<Long, Boolean>> {
        val a = eigenesJson()?.optJSONArray("consumptionFlags") ?: return emptyMap()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { it.optString("refuelingUuid").isNotBlank() }
            .associate { it.optString("refuelingUuid") to (it.optLong("updatedAt") to it.optBoolean("active", true)) }
    }

    fun eigeneFlaggeMitStempel(refuelingUuid: String): Pair<Long, Boolean>? = eigeneFlaggenMitStempel()[refuelingUuid]

    fun eigeneFlaggen(): Map<String, Boolean> = eigeneFlaggenMitStempel().mapValues { it.value.second }

    // ------------------------------------------------------------------------------------------
    // Schreibaufrufe (außerhalb eines Stapels je ein eigener Stapel)
    // ------------------------------------------------------------------------------------------

    private fun mitArbeit(f: (JSONObject) -> Unit) = stapel { f(arbeit!!) }

    private fun eintrag(p: JSONObject, liste: String, schluessel: String, wert: String): JSONObject? {
        val a = p.getJSONArray(liste)
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.lastOrNull { it.optString(schluessel) == wert }
    }

    /** Ersetzt den Eintrag mit gleichem [schluessel] in [liste] (oder entfernt ihn, [neu] == null). */
    private fun ersetze(p: JSONObject, liste: String, schluessel: String, wert: String, neu: JSONObject?) {
        val a = p.getJSONArray(liste)
        val rest = JSONArray()
        for (i in 0 until a.length()) {
            val o = a.opt(i)
            val w = if (o is JSONObject) o.optString(schluessel) else o?.toString()
            if (w != wert) rest.put(o)
        }
        if (neu != null) rest.put(neu)
        p.put(liste, rest)
    }

    /**
     * Ersetzt den eigenen Eintrag [uuid] in [liste]. Basis ist [raw], sonst der eigene Eintrag,
     * sonst ein neuer mit createdAt. Leere [felder] legen [raw] unverändert ab. In [felder]
     * entfernt Kotlin-null den Schlüssel, JSONObject.NULL schreibt null. updatedAt wird danach auf
     * max(jetzt, vorher + 1) gesetzt, damit die vorgehende Uhr eines Handys nicht gewinnt.
     */
    private fun upsert(liste: String, uuid: String, raw: String?, felder: Map<String, Any?>,
                       adminKorrektur: Boolean) = mitArbeit { p ->
        val eigen = eintrag(p, liste, "uuid", uuid)
        val o = when {
            raw != null -> JSONObject(raw)
            eigen != null -> JSONObject(eigen.toString())
            else -> JSONObject().put("createdAt", System.currentTimeMillis())
        }.put("uuid", uuid)
        if (felder.isNotEmpty()) {
            val vorher = o.optLong("updatedAt")
            for ((k, v) in felder) o.put(k, v)
            val jetzt = System.currentTimeMillis()
            o.put("updatedAt", maxOf(jetzt, vorher + 1, (eigen?.optLong("updatedAt") ?: 0L) + 1))
            if (adminKorrektur) o.put("adminCorrectedAt", jetzt)
        }
        if (liste == "tyreSets") require(o.has("vehicleUuid")) { "Reifensatz ohne vehicleUuid" }
        ersetze(p, liste, "uuid", uuid, o)
    }

    /** Fahrt auf Basis der Live-Fassung [raw] mit den geänderten [felder]. */
    fun upsertFahrt(uuid: String, raw: String, felder: Map<String, Any?>) =
        upsert("trips", uuid, raw, felder, adminKorrektur = true)

    fun upsertFahrzeug(uuid: String, raw: String, felder: Map<String, Any?>) =
        upsert("vehicles", uuid, raw, felder, adminKorrektur = false)

    fun upsertFahrer(uuid: String, raw: String?, felder: Map<String, Any?>) =
        upsert("drivers", uuid, raw, felder, adminKorrektur = false)

    fun upsertReifen(uuid: String, raw: String?, felder: Map<String, Any?>) =
        upsert("tyreSets", uuid, raw, felder, adminKorrektur = false)

    /** Wahr, wenn [felder] an [raw] nichts ändern würden (fehlend = null = leer, Zahlen nach Wert). */
    fun unveraendert(raw: String, felder: Map<String, Any?>): Boolean {
        val o = runCatching { JSONObject(raw) }.getOrElse { return false }
        return felder.all { (k, v) -> gleich(o.opt(k), v) }
    }

    private fun norm(v: Any?): Any? = when {
        v == null || v == JSONObject.NULL -> null
        v is String -> v.ifBlank { null }
        v is Number -> runCatching { BigDecimal(v.toString()) }.getOrDefault(v)
        else -> v
    }

    private fun gleich(a: Any?, b: Any?): Boolean {
        val x = norm(a)
        val y = norm(b)
        return when {
            x == null && y == null -> true
            x is Boolean || y is Boolean -> (x ?: false) == (y ?: false)
            x is BigDecimal && y is BigDecimal -> x.compareTo(y) == 0
            x == null || y == null -> false
            else -> x.toString() == y.toString()
        }
    }

    /**
     * Audit-Eintrag mit Aktion und Notiz. [schluessel]/[argumente] sind Meldungsschlüssel und
     * -argumente für die Anzeige auf den Handys.
     */
    fun audit(entityUuid: String, aktion: String, notiz: String?, schluessel: String? = null,
              argumente: String? = null, tabelle: String = "Driver") = mitArbeit { p ->
        p.getJSONArray("audit").put(auditEintrag(entityUuid, tabelle, aktion).apply {
            put("userNote", notiz)
            put("userNoteKey", schluessel)
            put("userNoteArgs", argumente)
        })
    }

    /** Audit-Eintrag für ein geändertes Feld (Aktion UPDATE). */
    fun auditFeld(entityUuid: String, tabelle: String, feld: String, alt: String?, neu: String?) = mitArbeit { p ->
        p.getJSONArray("audit").put(auditEintrag(entityUuid, tabelle, "UPDATE").apply {
            put("fieldPath", feld)
            put("oldValue", alt)
            put("newValue", neu)
        })
    }

    private fun auditEintrag(entityUuid: String, tabelle: String, aktion: String) = JSONObject()
        .put("uuid", UUID.randomUUID().toString())
        .put("timestamp", System.currentTimeMillis())
        .put("entityType", tabelle)
        .put("entityUuid", entityUuid)
        .put("action", aktion)
        .put("source", "PC")

    /** Entfernt das eigene Fahrzeug samt seinen Reifensätzen und setzt seine Löschspur. */
    fun entferneFahrzeug(uuid: String) = mitArbeit { p ->
        ersetze(p, "vehicles", "uuid", uuid, null)
        ersetze(p, "tyreSets", "vehicleUuid", uuid, null)
        ersetze(p, "deletedVehicles", "uuid", uuid,
            JSONObject().put("uuid", uuid).put("deletedAt", System.currentTimeMillis()))
    }

    /** Entfernt den eigenen Fahrer und setzt seine Löschspur samt Namen. */
    fun entferneFahrer(uuid: String, name: String) = mitArbeit { p ->
        ersetze(p, "drivers", "uuid", uuid, null)
        ersetze(p, "deletedDrivers", "uuid", uuid, JSONObject().put("uuid", uuid).put("name", name))
    }

    /** Setzt die eigene Verbrauchsflagge; [stand] ist der empfangene Stempel, nicht die lokale Uhr. */
    fun setzeVerbrauchsflagge(refuelingUuid: String, aktiv: Boolean, stand: Long) = mitArbeit { p ->
        val vorher = eintrag(p, "consumptionFlags", "refuelingUuid", refuelingUuid)?.optLong("updatedAt") ?: 0L
        val st = maxOf(System.currentTimeMillis(), stand + 1, vorher + 1)
        ersetze(p, "consumptionFlags", "refuelingUuid", refuelingUuid,
            JSONObject().put("refuelingUuid", refuelingUuid).put("active", aktiv).put("updatedAt", st))
    }

    // ------------------------------------------------------------------------------------------
    // Wartungsläufe der Kommandozeile
    // ------------------------------------------------------------------------------------------

    private class Abbruch(val zeile: String) : Exception(zeile)

    private class Lauf(val pw: String, val fleet: Fleet, val eigen: JSONObject) {
        /** Die Fahrten des eigenen Pakets, uuid → Objekt. */
        val fahrten: Map<String, JSONObject> = eigen.optJSONArray("trips").let { a ->
            (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }
                .filter { it.optString("uuid").isNotBlank() }.associateBy { it.optString("uuid") }
        }
    }

    /** Gemeinsamer Anfang aller Läufe; liefert die Abbruchzeile als [Abbruch]. */
    private fun start(probe: Boolean): Lauf {
        val pw = sessionPassword.ifBlank { Settings.password }
        if (pw.isBlank()) throw Abbruch("ABBRUCH: kein Kennwort hinterlegt - diese Pruefung braucht den " +
            "WebDAV-Zugang (Einstellungen: Kennwort merken).")
        sessionPassword = pw
        if (!probe && !Settings.darfSchreiben)
            throw Abbruch("ABBRUCH: Schreiben gesperrt (nicht freigeschaltet oder Konto abgelaufen).")
        val eigen = eigenesJson() ?: throw Abbruch("ABBRUCH: kein eigenes Paket gefunden.")
        val fleet = runCatching { WebDavSource(Settings.url, Settings.user, pw).loadFleet(Settings.base) }
            .getOrElse { throw Abbruch("ABBRUCH: Fuhrpark nicht erreichbar (${it.message})") }
        if (fleet.unlesbarePakete.isNotEmpty()) throw Abbruch("ABBRUCH: Bestand unvollstaendig - nicht lesbar: " +
            fleet.unlesbarePakete.joinToString(", "))
        return Lauf(pw, fleet, eigen)
    }

    private fun zeile(fleet: Fleet, uuid: String, startTs: Long, vehicleUuid: String, aenderung: String): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(startTs)) + "  " +
            (fleet.vehicleByUuid[vehicleUuid]?.numberplate ?: "?") + "  " + uuid.take(8) + "  " + aenderung

    /** Probe: nichts schreiben; sonst ein Stapel für alles und Hochladen. Wirft nach dem Speichern nicht mehr. */
    private fun schluss(probe: Boolean, n: Int, was: String, schreibe: () -> Unit): String {
        if (probe) return "PROBE: $n $was - nichts geschrieben."
        if (n == 0) return "Fertig: 0 $was - nichts zu schreiben."
        stapel(schreibe)
        return runCatching { hochladen() }.fold(
            onSuccess = { "Fertig: $n $was, hochgeladen." },
            onFailure = {
                "ABBRUCH: $n $was lokal gespeichert, Hochladen fehlgeschlagen (${it.message ?: it}) - " +
                    "die App uebertraegt es beim naechsten Laden."
            })
    }

    /** Übernimmt Sperre, Buchung (kein Altfall, dann ohne staging) und Storno der Live-Fassung. */
    private fun zeitstempel(t: Trip, felder: MutableMap<String, Any?>) {
        t.lockedAt?.let { felder["lockedAt"] = it }
        if (t.bookedAt != null && !t.bookedLegacy) {
            felder["bookedAt"] = t.bookedAt
            felder["staging"] = null
        }
        t.cancelledAt?.let { felder["cancelledAt"] = it }
    }

    /**
     * Trägt den Erfasser (createdByUuid = Fahrer) bei den eigenen Fahrten nach, die einen Fahrer,
     * aber keinen Erfasser haben. Mit [probe] wird nur berichtet.
     */
    fun erfasserNachtrag(probe: Boolean): String {
        val l = try { start(probe) } catch (a: Abbruch) { return a.zeile }
        val b = StringBuilder("Erfasser-Nachtrag (Fahrten aus dem eigenen Paket: ${l.fahrten.size})\n")
        val ziele = ArrayList<Pair<Trip, Driver>>()
        var ohneFahrer = 0
        for (t in l.fleet.trips) {
            if (t.uuid !in l.fahrten || t.cancelledAt != null || t.driverUuid == null) continue
            val erfasser = runCatching { JSONObject(t.raw).optString("createdByUuid") }.getOrDefault("")
            if (erfasser.isNotBlank()) continue
            val d = l.fleet.driverByUuid[t.driverUuid]
            if (d == null) { ohneFahrer++; continue }
            ziele += t to d
        }
        b.append("ohne Erfasser: ").append(ziele.size + ohneFahrer)
            .append("   davon Fahrer nicht im Fuhrpark (uebersprungen): ").append(ohneFahrer).appendLine()
        for ((t, d) in ziele) b.appendLine(zeile(l.fleet, t.uuid, t.startTs, t.vehicleUuid, "Erfasser -> ${d.name}"))
        return b.append(schluss(probe, ziele.size, "Fahrten") {
            for ((t, d) in ziele) {
                val felder = mutableMapOf<String, Any?>("createdByUuid" to d.uuid)
                zeitstempel(t, felder)
                upsertFahrt(t.uuid, t.raw, felder)
                auditFeld(t.uuid, "Trip", "Erfasser", null, d.name)
            }
        }).toString()
    }

    /**
     * Entfernt den Rückfallwert bookedAt == createdAt, den ältere PC-Versionen bei Altfahrten ins
     * eigene Paket schrieben. Trägt ein fremdes Paket eine echte Buchung, gilt deren frühester
     * Zeitpunkt. updatedAt bleibt, damit neuere Handy-Fassungen weiter gewinnen.
     */
    fun bookedAtAufraeumen(probe: Boolean): String {
        val l = try { start(probe) } catch (a: Abbruch) { return a.zeile }
        // Die fremden Pakete roh lesen (wie Wartung.standPruefen).
        val fremd = HashMap<String, MutableList<JSONObject>>()
        try {
            val q = WebDavSource(Settings.url, Settings.user, l.pw)
            val eigene = "${Settings.pcKennung}.json"
            for (name in q.list("${Settings.base}/state").filter { it.endsWith(".json", true) && !it.equals(eigene, true) }) {
                val roh = q.get("${Settings.base}/state/$name") ?: continue
                val a = JSONObject(roh).optJSONArray("trips") ?: continue
                for (i in 0 until a.length()) {
                    val t = a.optJSONObject(i) ?: continue
                    fremd.getOrPut(t.optString("uuid")) { ArrayList() } += t
                }
            }
        } catch (e: Exception) {
            return "ABBRUCH: Fuhrpark nicht erreichbar (${e.message})"
        }
        val b = StringBuilder("bookedAt-Aufraeumen (Fahrten aus dem eigenen Paket: ${l.fahrten.size})\n")
        val ziele = ArrayList<Pair<String, Long?>>()
        var echt = 0
        for ((uuid, t) in l.fahrten) {
            val c = t.optLong("createdAt", 0L)
            if (!t.has("bookedAt") || t.isNull("bookedAt") || c <= 0 || t.optLong("bookedAt", -1L) != c) continue
            if (t.optBoolean("staging") || t.optString("source") == "GAP") continue
            val kopien = fremd[uuid].orEmpty().filter { it.has("bookedAt") && !it.isNull("bookedAt") }
            if (kopien.any { it.optLong("bookedAt", -1L) == it.optLong("createdAt", 0L) && it.optLong("bookedAt") > 0 }) { echt++; continue }
            ziele += uuid to kopien.map { it.optLong("bookedAt") }.filter { it > 0 }.minOrNull()
        }
        b.append("bookedAt == createdAt: ").append(ziele.size + echt)
            .append("   davon auch fremd so gebucht (echt, bleibt): ").append(echt).appendLine()
        for ((uuid, neu) in ziele) {
            val t = l.fahrten.getValue(uuid)
            b.appendLine(zeile(l.fleet, uuid, t.optLong("startTs"), t.optString("vehicleUuid"),
                if (neu == null) "bookedAt entfernt" else "bookedAt -> " +
                    SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(neu))))
        }
        return b.append(schluss(probe, ziele.size, "Fahrten") {
            val p = arbeit!!
            for ((uuid, neu) in ziele) {
                val o = eintrag(p, "trips", "uuid", uuid) ?: continue
                if (neu == null) o.remove("bookedAt") else o.put("bookedAt", neu)
            }
        }).toString()
    }

    /** Audit-Feldname → JSON-Schlüssel der Fahrt. */
    private val FELDER = mapOf(
        "Fahrer" to listOf("driverUuid", "driverName"),
        "Erfasser" to listOf("createdByUuid"),
        "Kategorie" to listOf("categoryKey"),
        "Reisezweck" to listOf("purpose"),
        "Geschäftspartner" to listOf("businessPartner"),
        "Reiseroute" to listOf("route"),
        "Startkilometer" to listOf("startMileage"),
        "Endkilometer" to listOf("endMileage"),
        "Strecke" to listOf("distanceKm"),
        "Startzeit" to listOf("startTs"),
        "Endzeit" to listOf("endTs"),
        "Startadresse" to listOf("startAddress"),
        "Zieladresse" to listOf("endAddress"),
    )

    /**
     * Sendet PC-Korrekturen erneut, die eine neuere Handy-Fassung verdrängt hat. Nur die Felder,
     * die der PC laut eigenem Audit korrigiert hat und die seitdem kein Handy geändert hat.
     */
    fun korrekturNachsenden(probe: Boolean): String {
        val l = try { start(probe) } catch (a: Abbruch) { return a.zeile }
        val b = StringBuilder("Korrektur-Nachsenden (Fahrten aus dem eigenen Paket: ${l.fahrten.size})\n")
        val ziele = ArrayList<Pair<Trip, Map<String, Any?>>>()
        var verdraengt = 0
        for (t in l.fleet.trips) {
            val eigen = l.fahrten[t.uuid] ?: continue
            if (t.updatedAt <= eigen.optLong("updatedAt")) continue
            verdraengt++
            val live = runCatching { JSONObject(t.raw) }.getOrElse { continue }
            val spuren = l.fleet.audit.filter { it.entityUuid == t.uuid && it.fieldPath != null }
            val felder = LinkedHashMap<String, Any?>()
            for ((feld, schluessel) in FELDER) {
                val pc = spuren.filter { it.source == "PC" && it.entityType == "Trip" && it.fieldPath == feld }
                    .maxOfOrNull { it.timestamp } ?: continue
                if (spuren.any { it.source != "PC" && it.fieldPath == feld && it.timestamp > pc }) continue
                if (schluessel.all { gleich(live.opt(it), eigen.opt(it)) }) continue
                for (k in schluessel) felder[k] = eigen.opt(k)
            }
            if (felder.isNotEmpty()) ziele += t to felder
        }
        b.append("von neueren Fassungen verdraengt: ").append(verdraengt)
            .append("   davon mit PC-Korrektur zum Nachsenden: ").append(ziele.size).appendLine()
        for ((t, f) in ziele) b.appendLine(zeile(l.fleet, t.uuid, t.startTs, t.vehicleUuid, f.keys.joinToString(", ")))
        return b.append(schluss(probe, ziele.size, "Fahrten") {
            for ((t, f) in ziele) {
                val felder = f.toMutableMap()
                zeitstempel(t, felder)
                upsertFahrt(t.uuid, t.raw, felder)
                audit(t.uuid, "RESEND", "Korrektur erneut gesendet (PC)", tabelle = "Trip")
            }
        }).toString()
    }
}
