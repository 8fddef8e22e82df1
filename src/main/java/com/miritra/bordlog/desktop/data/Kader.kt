package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.ui.Gate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schreibender Kader-Verkehr des PC-Bordlogs: Fahrer anlegen, ändern, archivieren, zurückholen, löschen,
 * Sitze zuordnen und Fahrzeuge aus dem Archiv holen.
 *
 * Nichts gilt als geschrieben, bevor es im Paket liegt UND hochgeladen ist.
 */
object Kader {

    /**
     * Frisch vom WebDAV geladener Stand als Schreibgrundlage. Ein Bestand mit unlesbaren Paketen
     * wird nicht als Grundlage verwendet.
     */
    @Throws(BestandUnvollstaendig::class)
    fun schreibGrundlage(): Fleet {
        val f = WebDavSource(Settings.url, Settings.user, PcSync.sessionPassword).loadFleet(Settings.base)
        // A fleet with unreadable packages is rejected. Writes computed from a partial state
        // could, for example, miss a duplicate login or the last admin.
        if (f.unlesbarePakete.isNotEmpty()) throw BestandUnvollstaendig()
        return f
    }

    @Throws(BestandUnvollstaendig::class)
    private fun frisch(): Fleet = schreibGrundlage()

    /** Normalisierter Login dieser Installation (Serveradresse und Benutzer). */
    private fun eigenerLogin(): String? =
        InviteImport.normalisierterLogin(InviteImport.komponiereLogin(Settings.url, Settings.user))

    /** Anlegen/Ändern. Geschrieben werden nur Felder, die gegenüber dem Vorher-Stand berührt wurden. */
    fun speichere(uuid: String?,
                  name: String,
                  nummer: String,
                  email: String,
                  serverUrl: String,
                  webdavUser: String,
                  admin: Boolean,
                  nameVorher: String? = null,
                  loginVorher: String? = null,
                  adminVorher: Boolean? = null,
                  nummerVorher: String? = null,
                  emailVorher: String? = null): Fehler? {
        if (!Settings.darfSchreiben) return Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return ladefehler(it) }
        val basis = uuid?.let { id -> fleet.drivers.firstOrNull { it.uuid == id } }
        // Der bearbeitete Fahrer existiert im frischen Stand nicht mehr.
        if (uuid != null && basis == null) return Fehler("sync.stand_anders")
        val aktive = fleet.drivers.filter { it.archivedAt == null }
        val login = InviteImport.komponiereLogin(serverUrl, webdavUser)
        val norm = InviteImport.normalisierterLogin(login)
        // Ein Feld gilt nur als berührt, wenn es sich gegenüber dem Vorher-Wert ändert (ohne Basis: immer).
        val nameBeruehrt = basis == null || nameVorher == null || name.trim() != nameVorher.trim()
        val loginBeruehrt = basis == null || loginVorher == null || login.trim() != loginVorher.trim()
        val adminBeruehrt = basis == null || adminVorher == null || admin != adminVorher
        // For a new driver this is always true. For an existing one the duplicate check runs only
        // when the normalized login differs from the stored one, so an unchanged login never
        // blocks saving other fields.
        val geaendert = basis?.let { InviteImport.normalisierterLogin(it.webdavLogin.orEmpty()) != norm } ?: true
        // Kein zweiter aktiver Fahrer darf denselben WebDAV-Login tragen.
        if (norm != null && loginBeruehrt && geaendert) {
            // The driver being edited is excluded by uuid, and only active drivers are compared.
            // An archived driver may still hold the same login.
            if (aktive.any { it.uuid != uuid && InviteImport.normalisierterLogin(it.webdavLogin.orEmpty()) == norm }) {
                return Fehler("driver_webdav_login_taken")
            }
        }
        // Den letzten aktiven Verwalter nicht herabstufen.
        if (adminBeruehrt && basis != null && basis.isAdmin && !admin && basis.archivedAt == null) {
            // This is checked only when an active admin loses the flag. Demoting an archived
            // admin, or one where another active admin remains, passes.
            if (aktive.none { it.uuid != basis.uuid && it.isAdmin }) return Fehler("driver_remove_last_admin")
        }
        // Creating a driver draws a fresh random UUID. Editing keeps the given one.
        val neu = uuid ?: UUID.randomUUID().toString()
        val nummerBeruehrt = basis == null || nummerVorher == null || nummer.trim() != nummerVorher.trim()
        val emailBeruehrt = basis == null || emailVorher == null || email.trim() != emailVorher.trim()
        val felder = buildMap<String, Any?> {
            if (nameBeruehrt) put("name", name.trim())
            if (loginBeruehrt) put("webdavLogin", login)
            if (adminBeruehrt) put("isAdmin", admin)
            // Leere Nummer/Mail überschreiben nichts - der bisherige Wert bleibt.
            if (nummerBeruehrt) (nummer.trim().takeIf { it.isNotBlank() } ?: basis?.personalNumber)?.let { put("personalNumber", it) }
            if (emailBeruehrt) (email.trim().takeIf { it.isNotBlank() } ?: basis?.email)?.let { put("email", it) }
        }
        // Keine Änderung gegenüber dem Live-Stand -> kein Schreiben.
        if (basis != null && PcSync.unveraendert(basis.raw, felder)) return null
        // The result has three outcomes. A failed batch gives ref.speichern_fehl. A batch that
        // succeeds but fails to upload gives sync.upload_fail. Only a completed upload returns
        // null.
        return runCatching {
            PcSync.stapel {
                // A blank raw package is passed as null.
                PcSync.upsertFahrer(neu, basis?.raw?.takeIf { it.isNotBlank() }, felder)
                // Audit: Kurzzeile plus je geändertem Feld ein Eintrag mit altem und neuem Wert.
                val aktion = if (basis == null) "CREATE" else "UPDATE"
                // The short line shows the new name only when it was touched, otherwise the stored
                // name.
                val kurz = (if (basis == null) "Fahrer \"" else "Fahrer geändert: \"") +
                    (if (nameBeruehrt) name.trim() else basis?.name ?: name.trim()) + "\" (PC)"
                PcSync.audit(neu, aktion, kurz)
                if (basis != null) {
                    if (nameBeruehrt && name.trim() != basis.name) PcSync.auditFeld(neu, "Driver", "Name", basis.name, name.trim())
                    // Blank logins are recorded as null on both sides of the audit entry.
                    if (loginBeruehrt && login != basis.webdavLogin.orEmpty()) PcSync.auditFeld(neu, "Driver", "WebDAV-Kopplung", basis.webdavLogin.orEmpty().ifBlank { null }, login.ifBlank { null })
                    if (adminBeruehrt && admin != basis.isAdmin) PcSync.auditFeld(neu, "Driver", "Verwalterrecht", if (basis.isAdmin) "ja" else "nein", if (admin) "ja" else "nein")
                    // Personalnummer/E-Mail nur, wenn sie tatsächlich in felder gesetzt wurden.
                    (felder["personalNumber"] as? String)?.let { if (it != basis.personalNumber.orEmpty()) PcSync.auditFeld(neu, "Driver", "Personalnummer", basis.personalNumber, it) }
                    (felder["email"] as? String)?.let { if (it != basis.email.orEmpty()) PcSync.auditFeld(neu, "Driver", "E-Mail", basis.email, it) }
                }
            }
        }.onFailure { ErrorLog.log("Kader", it) }
         .fold(
             onSuccess = { runCatching { PcSync.hochladen() }.fold(onSuccess = { null }, onFailure = { Fehler("sync.upload_fail") }) },
             onFailure = { Fehler("ref.speichern_fehl") },
         )
    }

    /**
     * Gibt dem Fahrer einen freien Sitz: bevorzugt einen freien Sitz mit Rolle "user", sonst irgendeinen
     * freien. Der Sitz wird zuerst am Register reserviert, erst danach beim Fahrer eingetragen.
     *
     * Scheitert das Eintragen nach der Reservierung, wird der Sitz wieder freigegeben; gelingt das nicht,
     * bleibt der Sitz hängen und das wird als Fehler gemeldet.
     *
     * Liefert bei Erfolg Sitz-Id und Hinweis (oder null), sonst den Fehler.
     */
    fun ordneSitzZu(driverUuid: String): Pair<Pair<String, String?>?, Fehler?> {
        if (!Settings.darfSchreiben) return null to Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return null to ladefehler(it) }
        // A driver missing from the fresh state means the view is outdated.
        val d = fleet.drivers.firstOrNull { it.uuid == driverUuid } ?: return null to Fehler("sync.stand_anders")
        // Schon zugeordnet -> vorhandenen Sitz liefern, keine zweite Reservierung.
        if (!d.seatId.isNullOrBlank()) return (d.seatId to null) to null
        val sitze = Register.seats().let { r ->
            when (r) { is Register.Ergebnis.Ok -> r.wert; is Register.Ergebnis.Fehler -> return null to kontoFehler(r) }
        }
        // A free seat with role "user" is preferred. Any free seat is the fallback, and with none
        // free the call fails with kader.kein_platz.
        val frei = sitze.firstOrNull { it.frei && it.role == "user" } ?: sitze.firstOrNull { it.frei }
            ?: return null to Fehler("kader.kein_platz")
        // The seat is reserved before the driver entry is written. This way the driver never names
        // a seat the register has not granted.
        val res = when (val r = Register.reserve(frei.seatId, true)) {
            is Register.Ergebnis.Ok -> r.wert
            is Register.Ergebnis.Fehler -> return null to kontoFehler(r)
        }
        // optString yields "" for a missing key, so both a missing and a blank hint become null.
        val hinweis = res.optString("hinweis").takeIf { it.isNotBlank() }
        val stapelFehler = runCatching {
            PcSync.stapel {
                PcSync.upsertFahrer(driverUuid, d.raw.takeIf { it.isNotBlank() }, mapOf("seatId" to frei.seatId))
                PcSync.audit(driverUuid, "UPDATE", "Nutzer-Lizenz ${frei.seatId} zugeordnet (PC)")
            }
        }.onFailure { ErrorLog.log("Kader", it) }.exceptionOrNull()
        if (stapelFehler != null) {
            // Reservierung zurücknehmen; scheitert auch das, bleibt der Sitz belegt.
            val zurueck = runCatching { Register.reserve(frei.seatId, false) }
            if (zurueck.getOrNull() !is Register.Ergebnis.Ok) {
                ErrorLog.log("Kader", "Sitz ${frei.seatId} bleibt reserviert, obwohl die Zuordnung fehlschlug - am Register pruefen.")
                return null to Fehler("kader.sitz_haengt")
            }
            return null to Fehler("ref.speichern_fehl")
        }
        // If the upload fails here, the reservation is not released. Only a failed batch triggers
        // the release.
        return runCatching { PcSync.hochladen() }.fold(
            onSuccess = { (frei.seatId to hinweis) to null },
            onFailure = { null to Fehler("sync.upload_fail") })
    }

    /** Holt einen archivierten Fahrer zurück, sofern kein aktiver Fahrer seinen Login trägt. */
    fun nimmWiederAuf(uuid: String): Fehler? {
        if (!Settings.darfSchreiben) return Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return ladefehler(it) }
        val d = fleet.drivers.firstOrNull { it.uuid == uuid } ?: return Fehler("sync.stand_anders")
        if (d.archivedAt == null) return Fehler("sync.stand_anders") // nicht archiviert
        val loginZurueck = InviteImport.normalisierterLogin(d.webdavLogin.orEmpty())
        // A driver without a normalized login skips the collision check.
        if (loginZurueck != null && fleet.drivers.any {
                it.uuid != uuid && it.archivedAt == null
                    && InviteImport.normalisierterLogin(it.webdavLogin.orEmpty()) == loginZurueck })
            return Fehler("driver_webdav_login_taken")
        val stapelFehler = runCatching {
            PcSync.stapel {
                // JSONObject.NULL writes an explicit JSON null so the field is cleared rather than
                // left out.
                PcSync.upsertFahrer(uuid, d.raw.takeIf { it.isNotBlank() }, mapOf("archivedAt" to JSONObject.NULL))
                PcSync.audit(uuid, "RESTORE",
                    "Fahrer \"${d.name}\" wieder in den Fuhrpark aufgenommen",
                    "driver_restored", JSONArray().put(d.name).toString())
            }
        }.onFailure { ErrorLog.log("Kader", it) }.exceptionOrNull()
        if (stapelFehler != null) return Fehler("ref.speichern_fehl")
        return runCatching { PcSync.hochladen() }.fold(
            onSuccess = { null },
            onFailure = { Fehler("sync.upload_fail") })
    }

    /**
     * Archivieren, nicht löschen: bestehende Fahrten bleiben dem Fahrer zugeordnet. Der eigene Login
     * und der letzte aktive Fahrer bzw. Verwalter können nicht archiviert werden.
     */
    fun archiviere(uuid: String): Fehler? {
        if (!Settings.darfSchreiben) return Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return ladefehler(it) }
        val d = fleet.drivers.firstOrNull { it.uuid == uuid } ?: return Fehler("sync.stand_anders")
        // Schon im Archiv.
        if (d.archivedAt != null) return Fehler("sync.stand_anders")
        val eigener = eigenerLogin()
        // If this installation has no normalized login, the self check is skipped.
        if (eigener != null && InviteImport.normalisierterLogin(d.webdavLogin.orEmpty()) == eigener)
            return Fehler("driver_remove_self")
        val uebrige = fleet.drivers.count { it.archivedAt == null && it.uuid != uuid }
        // No other active driver would remain. This uses the last-admin message even when the
        // driver is not an admin.
        if (uebrige == 0) return Fehler("driver_remove_last_admin")
        if (d.isAdmin && fleet.drivers.none { it.isAdmin && it.archivedAt == null && it.uuid != uuid })
            return Fehler("driver_remove_last_admin")
        val stapelFehler = runCatching {
            PcSync.stapel {
                PcSync.upsertFahrer(uuid, d.raw.takeIf { it.isNotBlank() },
                    mapOf("archivedAt" to System.currentTimeMillis()))
                PcSync.audit(uuid, "ARCHIVE",
                    "Fahrer \"${d.name}\" aus dem Fuhrpark entfernt; bestehende Fahrten bleiben ihm zugeordnet",
                    "driver_removed", JSONArray().put(d.name).toString())
            }
        }.onFailure { ErrorLog.log("Kader", it) }.exceptionOrNull()
        if (stapelFehler != null) return Fehler("ref.speichern_fehl")
        return runCatching { PcSync.hochladen() }.fold(
            onSuccess = { null },
            onFailure = { Fehler("sync.upload_fail") })
    }

    /** Unvollständiger Bestand und gescheitertes Laden werden getrennt gemeldet. */
    fun ladefehler(t: Throwable): Fehler = if (t is BestandUnvollstaendig) Fehler("sync.unvollstaendig") else Fehler("sync.live_fail")

    class BestandUnvollstaendig : Exception("Bestand unvollstaendig")
    /**
     * meldungKey is a message key. arg carries an optional detail such as a register code.
     */
    data class Fehler(val meldungKey: String, val arg: String? = null)

    /** Löscht einen archivierten Fahrer endgültig; der Name bleibt an seinen Fahrten erhalten. */
    fun loescheEndgueltig(uuid: String): Fehler? {
        if (!Settings.darfSchreiben) return Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return ladefehler(it) }
        val d = fleet.drivers.firstOrNull { it.uuid == uuid } ?: return Fehler("sync.stand_anders")
        // Gelöscht wird nur, was schon archiviert ist.
        if (d.archivedAt == null) return Fehler("sync.stand_anders")
        val stapelFehler = runCatching {
            PcSync.stapel {
                PcSync.entferneFahrer(uuid, d.name)
                PcSync.audit(uuid, "DELETE", "Fahrer \"${d.name}\" endgültig gelöscht; der Name bleibt an seinen Fahrten erhalten",
                    "driver_deleted", JSONArray().put(d.name).toString())
            }
        }.onFailure { ErrorLog.log("Kader", it) }.exceptionOrNull()
        if (stapelFehler != null) return Fehler("ref.speichern_fehl")
        return runCatching { PcSync.hochladen() }.fold(
            onSuccess = { null },
            onFailure = { Fehler("sync.upload_fail") })
    }

    /** Holt ein Fahrzeug aus dem Archiv zurück; es bleibt stillgelegt. */
    fun holeFahrzeugAusArchiv(uuid: String): Fehler? {
        if (!Settings.darfSchreiben) return Fehler(Gate.schreibSperreText)
        val fleet = runCatching { frisch() }.getOrElse { return ladefehler(it) }
        val v = fleet.vehicles.firstOrNull { it.uuid == uuid } ?: return Fehler("sync.stand_anders")
        // A vehicle without raw data is treated as a changed state. Drivers instead pass blank raw
        // data on as null.
        if (v.raw.isBlank()) return Fehler("sync.stand_anders")
        if (!v.isInArchive) return Fehler("sync.stand_anders") // nicht im Archiv
        val stapelFehler = runCatching {
            PcSync.stapel {
                PcSync.upsertFahrzeug(uuid, v.raw, mapOf("inArchiveAt" to JSONObject.NULL))
                // The trailing "Vehicle" argument marks this audit entry as a vehicle entry rather
                // than a driver entry.
                PcSync.audit(uuid, "FROM_ARCHIVE", "Fahrzeug \"${v.numberplate}\" aus dem Archiv zurückgeholt (bleibt stillgelegt)",
                    "veh_from_archive", JSONArray().put(v.numberplate).toString(), "Vehicle")
            }
        }.onFailure { ErrorLog.log("Kader", it) }.exceptionOrNull()
        if (stapelFehler != null) return Fehler("ref.speichern_fehl")
        return runCatching { PcSync.hochladen() }.fold(
            onSuccess = { null },
            onFailure = { Fehler("sync.upload_fail") })
    }

    /** Übersetzt einen Register-Fehler in eine Meldung. */
    private fun kontoFehler(f: Register.Ergebnis.Fehler): Fehler = when {
        // These register codes point to the phone-side seat setup rather than to a denial. Other
        // register replies pass their code as the message argument, and anything not from the
        // register counts as offline.
        f.code in setOf("bad_seat_admin", "no_admin_auth", "seat_not_bound") -> Fehler("kader.handy_pruefen")
        f.vomRegister -> Fehler("reg.denied", f.code)
        else -> Fehler("reg.offline")
    }
}
