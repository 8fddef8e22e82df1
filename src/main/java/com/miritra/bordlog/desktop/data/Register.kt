/*
 * Talks to the register service over HTTPS with JSON: it binds this PC to a seat by redeeming a
 * code, renews or revokes that binding, and lists or reserves seats. Every call returns an
 * Ergebnis, so network faults, HTTP errors and malformed replies become Fehler values instead of
 * exceptions. Account calls read the current Kennung and seat token from Settings and write a
 * renewed token back there. Binding creates a fresh EC key pair for each call, sends the public
 * point, and uses the private key to open the wrapped content key. That content key then decrypts
 * the credentials with AES-GCM.
 */
package com.miritra.bordlog.desktop.data

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client fürs Register: Erstbindung des PCs über einen Redeem-Code, Erneuerung und
 * Widerruf des eigenen PCs sowie die Sitzverwaltung.
 *
 * Erstbindung: der PC erzeugt ein EC-Schlüsselpaar und schickt `/v1/redeem-pc`. Der
 * Antwort-Umschlag wird HIER entschlüsselt (ECIES gegen den eigenen Privatschlüssel); ein
 * Fehler dabei wird lokal gemeldet (Code `bad_envelope_local`).
 *
 * Erneuerung/Widerruf: `/v1/renew-pc` mit `X-Seat-Token`, `/v1/revoke-pc` mit `X-Seat-Token`
 * und `X-Kennung`. Bei `pc_token_expired` wird einmal erneuert und wiederholt.
 */
object Register {

    /**
     * Basis-URL des Registers. Die System-Property `bordlog.registerUrl` oder die
     * Umgebungsvariable `BORDLOG_REGISTER_URL` lenkt sie auf einen anderen Rechner um, etwa auf
     * den Stand-in unter stubs/register (der jeden Aufruf ablehnt).
     */
    val API_BASE: String
        get() = (System.getProperty("bordlog.registerUrl") ?: System.getenv("BORDLOG_REGISTER_URL"))
            ?.trim()?.trimEnd('/')?.ifBlank { null } ?: "https://register.example/api"

    /** Erfolg mit Wert, Fehler mit Code (und ob fachlich/vom Register gemeldet). */
    sealed class Ergebnis<out T> {
        /**
         * Carries the parsed JSON reply or a value derived from it.
         */
        data class Ok<T>(val wert: T) : Ergebnis<T>()
        /**
         * Only post fills belegtVon and fensterMinuten and can set fachlich to true; konto and the
         * local crypto and input checks always pass false. http is 0 when no HTTP status exists,
         * for example on a network fault or a local decryption failure.
         */
        data class Fehler(
            val code: String,
            val http: Int,
            val fachlich: Boolean,
            val vomRegister: Boolean = false,
            val belegtVon: String? = null,
            val fensterMinuten: Int? = null,
        ) : Ergebnis<Nothing>()
    }

    /**
     * Result of a successful redeemPc; creds holds the decrypted credentials JSON, not the
     * ciphertext that was passed in.
     */
    data class Bindung(
        val token: String,
        val leaseUntil: Long,
        val licenseUntil: Long,
        val edition: String,
        val seatId: String,
        val creds: JSONObject,
    )

    /**
     * Result of renewPc; licenseUntil is 0 when the reply has no license_until, and uebernimm then
     * keeps the stored license end.
     */
    data class Erneuert(val token: String, val leaseUntil: Long, val licenseUntil: Long)

    /**
     * One seat row from GET /v1/seats; seats() turns a null or blank kennung or status into null,
     * and reserved is true only when the JSON value is the integer 1.
     */
    data class Sitz(
        val seatId: String,
        val role: String,
        val kennung: String?,
        val status: String?,
        val reserved: Boolean,
    ) {
        /** Frei = an keinen PC gebunden und nicht reserviert. */
        val frei: Boolean get() = kennung == null && !reserved
    }

    /**
     * A single client shared by every request, with 15-second connect and read timeouts; a timeout
     * throws, and the callers turn it into the code netz.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Erstbindung über einen PC-Redeem-Code. Erzeugt ein EC-Schlüsselpaar, schickt den
     * öffentlichen Schlüssel mit und entschlüsselt mit dem privaten den Inhaltsschlüssel,
     * damit dann [ct] (die Zugangsdaten).
     */
    fun redeemPc(seatId: String, kennung: String, ct: String, ek: String): Ergebnis<Bindung> {
        // The key pair exists only inside this call, so the reply envelope can be opened only here
        // and only by this call.
        val kp = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        // The public key is sent as the 65-byte uncompressed point, Base64-encoded; eciesSeal and
        // pointToKey use the same format.
        val pub = Base64.getEncoder().encodeToString(uncompressedPoint(kp.public as ECPublicKey))

        val body = JSONObject()
            .put("seat_id", seatId)
            .put("kennung", kennung)
            .put("pubkey", pub)
            .put("ek", ek)
        // Sent without X-Seat-Token, because the PC has no token yet at this point.
        val raw = post("/v1/redeem-pc", body)
        return when (raw) {
            is Ergebnis.Fehler -> raw
            is Ergebnis.Ok -> runCatching {
                val resp = raw.wert
                // optString gives an empty string when k_wrapped is missing; that decodes to zero
                // bytes, fails the length check in eciesOpen and throws.
                val k = eciesOpen(kp.private, resp.optString("k_wrapped"))
                // The unwrapped key k decrypts the caller's ct; a wrong key or altered data makes
                // GCM throw.
                val credsClear = contentOpen(k, ct)
                // Every exception in this block, including error("leere_antwort") for a blank
                // token or a lease_until of 0 or less, ends as Fehler("bad_envelope_local", 0,
                // false).
                Bindung(
                    token = resp.optString("token").takeIf { it.isNotBlank() }
                        ?: error("leere_antwort"),
                    leaseUntil = resp.optLong("lease_until").also { if (it <= 0) error("leere_antwort") },
                    licenseUntil = resp.optLong("license_until"),
                    edition = resp.optString("edition"),
                    seatId = resp.optString("seat_id", seatId),
                    creds = JSONObject(String(credsClear, Charsets.UTF_8)),
                )
            }.fold(
                { Ergebnis.Ok(it) },
                { Ergebnis.Fehler("bad_envelope_local", 0, false) },
            )
        }
    }

    /** Sitze des Kontos. */
    fun seats(): Ergebnis<List<Sitz>> {
        // Goes through konto, so an expired token is renewed once before the list is read.
        return when (val r = konto("GET", "/v1/seats", null)) {
            is Ergebnis.Fehler -> r
            is Ergebnis.Ok -> {
                // A reply without a seats array gives an empty list rather than an error.
                val arr = r.wert.optJSONArray("seats") ?: JSONArray()
                val out = ArrayList<Sitz>(arr.length())
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val o = arr.optJSONObject(i) ?: continue
                    out.add(
                        Sitz(
                            seatId = o.optString("seat_id"),
                            role = o.optString("role"),
                            kennung = if (o.isNull("kennung")) null else o.optString("kennung").ifBlank { null },
                            status = if (o.isNull("status")) null else o.optString("status").ifBlank { null },
                            reserved = o.optInt("reserved", 0) == 1,
                        )
                    )
                }
                Ergebnis.Ok(out)
            }
        }
    }

    /** Sitz reservieren bzw. freigeben. */
    fun reserve(seatId: String, reserved: Boolean): Ergebnis<JSONObject> =
        konto("POST", "/v1/seat/$seatId/reserve", JSONObject().put("reserved", reserved))

    /**
     * Konto-Aufruf mit eigener Kennung und Seat-Token. Bei `pc_token_expired` wird einmal
     * erneuert und wiederholt, sofern Sitz und Token inzwischen nicht gewechselt haben.
     */
    private fun konto(method: String, path: String, body: JSONObject?): Ergebnis<JSONObject> {
        // Reads Settings on every call, so the retry after uebernimm sends the renewed token.
        fun einmal(): Ergebnis<JSONObject> {
            val req = Request.Builder()
                .url(API_BASE + path)
                .header("X-Kennung", Settings.pcKennung)
                .header("X-Seat-Token", Settings.pcToken)
                .apply {
                    // A GET sends no body; for other methods a null body is sent as {}.
                    if (method == "GET") get()
                    else post((body ?: JSONObject()).toString().toRequestBody(JSON))
                }
                .build()
            // Any exception during the call or while reading the reply becomes Fehler("netz", 0,
            // false).
            return runCatching {
                http.newCall(req).execute().use { resp ->
                    val txt = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                    if (resp.isSuccessful) {
                        // A 2xx reply whose body is not a JSON object counts as the error
                        // keine_antwort.
                        if (txt == null) Ergebnis.Fehler("keine_antwort", resp.code, false)
                        else Ergebnis.Ok(txt)
                    } else {
                        // Example: a 500 reply with an empty body gives code http_500 with
                        // vomRegister false; a 404 reply with {"error":"not_bound"} gives
                        // not_bound with vomRegister true. fachlich is always false on this path.
                        val err = txt ?: JSONObject()
                        val errCode = err.optString("error")
                        Ergebnis.Fehler(
                            errCode.ifBlank { "http_${resp.code}" },
                            resp.code,
                            false,
                            errCode.isNotBlank(),
                        )
                    }
                }
            }.getOrElse { Ergebnis.Fehler("netz", 0, false) }
        }

        val erst = einmal()
        // Only pc_token_expired triggers a retry; every other error is returned unchanged.
        if (erst is Ergebnis.Fehler && erst.code == "pc_token_expired") {
            // Seat and token are captured before renewal so the code can tell whether Settings
            // changed while the request was running.
            val sitzVorher = Settings.pcSeat
            val tokenVorher = Settings.pcToken
            val r = renewPc(sitzVorher, Settings.pcKennung, tokenVorher)
            // If Settings changed in the meantime, the renewed token is discarded and the first
            // error is returned, so a newer binding is not overwritten.
            val nochAktuell = Settings.pcSeat == sitzVorher && Settings.pcToken == tokenVorher
            if (r is Ergebnis.Ok && nochAktuell) {
                uebernimm(r.wert)
                // There is exactly one retry; its result is returned even if it fails again.
                return einmal()
            }
        }
        return erst
    }

    /** Eigenen PC erneuern. */
    fun renewPc(seatId: String, kennung: String, token: String): Ergebnis<Erneuert> {
        // The current token goes in the X-Seat-Token header, not in the body.
        val body = JSONObject().put("seat_id", seatId).put("kennung", kennung)
        return when (val r = post("/v1/renew-pc", body, token)) {
            is Ergebnis.Fehler -> r
            is Ergebnis.Ok -> r.wert.let {
                // A 2xx reply with a blank token or a lease_until of 0 or less is reported as
                // leere_antwort with http 200.
                val tok = it.optString("token"); val lease = it.optLong("lease_until")
                if (tok.isBlank() || lease <= 0) Ergebnis.Fehler("leere_antwort", 200, false)
                else Ergebnis.Ok(Erneuert(tok, lease, it.optLong("license_until")))
            }
        }
    }

    /** Eigenen PC widerrufen. */
    fun revokePc(seatId: String): Ergebnis<Unit> {
        // Without a stored token there is no request at all, and the result is kein_token with
        // http 0.
        if (Settings.pcToken.isBlank()) return Ergebnis.Fehler("kein_token", 0, false)
        val body = JSONObject().put("seat_id", seatId).put("kennung", Settings.pcKennung)
        // Sent through konto, so the Kennung header is added and an expired token is renewed once
        // before the revoke.
        return when (val r = konto("POST", "/v1/revoke-pc", body)) {
            is Ergebnis.Fehler -> r
            is Ergebnis.Ok -> Ergebnis.Ok(Unit)
        }
    }

    /**
     * These codes mean the register no longer knows this PC's binding.
     */
    fun istBindungWeg(code: String): Boolean = code in setOf("not_bound", "unknown_seat")

    /**
     * These codes mean the account or the seat has expired.
     */
    fun istAblauf(code: String): Boolean = code in setOf("account_expired", "seat_expired")

    /** Erreichbarkeit des Registers (`/v1/health` meldet `status: ok`). */
    fun registerGesund(): Boolean = runCatching {
        val req = Request.Builder().url("$API_BASE/v1/health").get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) false
            else {
                val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                json?.optString("status") == "ok"
            }
        }
    }.getOrDefault(false)

    /**
     * Codes that point to missing or wrong identification; kein_token also covers the local check
     * in revokePc.
     */
    fun istAusweisFehler(code: String): Boolean = code in setOf(
        "bad_seat_admin", "no_admin_auth", "kein_token",
        "seat_not_bound", "not_bound", "pc_nur_eigener_platz",
    )

    /** Vergleicht Kennungen nur über Buchstaben/Ziffern, ohne Groß-/Kleinschreibung, als Präfix. */
    fun istEigeneKennung(belegtVon: String?, eigene: String): Boolean {
        // A null belegtVon becomes an empty string and leads to false.
        val a = belegtVon?.filter { it.isLetterOrDigit() }?.uppercase(Locale.ROOT) ?: ""
        val b = eigene.filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
        if (a.isBlank() || b.isBlank()) return false
        // Example: belegtVon "ab-12" becomes "AB12" and eigene "AB12X" stays "AB12X"; one starts
        // with the other, so the result is true. Either side may be the prefix.
        return b.startsWith(a) || a.startsWith(b)
    }

    /** Erneuerung in die Settings übernehmen; Lizenzende nur, wenn gemeldet. */
    fun uebernimm(e: Erneuert) {
        // Changes the token and the lease together; the license end is kept unless the reply
        // reported a positive value.
        Settings.pcToken = e.token
        Settings.pcLease = e.leaseUntil
        if (e.licenseUntil > 0) Settings.pcLicenseUntil = e.licenseUntil
    }

    /** Transport: POST JSON [path], optional mit X-Seat-Token. */
    private fun post(path: String, body: JSONObject, token: String? = null): Ergebnis<JSONObject> {
        // X-Seat-Token is set only when a token is given; redeemPc passes none and renewPc passes
        // one.
        val req = Request.Builder()
            .url(API_BASE + path)
            .post(body.toString().toRequestBody(JSON))
            .apply { if (token != null) header("X-Seat-Token", token) }
            .build()
        return runCatching {
            http.newCall(req).execute().use { resp ->
                val txt = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                if (resp.isSuccessful) {
                    if (txt == null) Ergebnis.Fehler("keine_antwort", resp.code, false)
                    else Ergebnis.Ok(txt)
                } else {
                    val err = txt ?: JSONObject()
                    val errCode = err.optString("error")
                    val code = errCode.ifBlank { "http_${resp.code}" }
                    // Example: 404 with unknown_seat gives fachlich true, while 500 with
                    // unknown_seat, or 404 with an unlisted code, gives false.
                    val fachlich = resp.code in listOf(403, 404, 410) && errCode in FACHLICHE_CODES
                    Ergebnis.Fehler(
                        code,
                        resp.code,
                        fachlich,
                        errCode.isNotBlank(),
                        err.optString("belegt_von").ifBlank { null },
                        err.optInt("fenster_minuten", 0).takeIf { it > 0 },
                    )
                }
            }
        }.getOrElse { Ergebnis.Fehler("netz", 0, false) }
    }

    /**
     * The error codes that post treats as fachlich when they come with status 403, 404 or 410.
     */
    private val FACHLICHE_CODES = setOf(
        "not_enterprise", "not_admin", "seat_not_bound", "not_bound",
        "unknown_seat", "account_expired", "seat_expired",
    )

    // ===================================================================
    // ECIES-Umschlag — javax.crypto
    // ===================================================================

    private const val INFO = "bordlog-ecies-v1"

    /** Auspacken des Register-Antwort-Umschlags: Punkt (65) || Nonce (12) || Chiffrat. */
    private fun eciesOpen(priv: PrivateKey, wrappedB64: String): ByteArray {
        // The minimum length is a 65-byte point, a 12-byte nonce and the 16-byte GCM tag, which
        // allows empty plaintext.
        val raw = Base64.getDecoder().decode(wrappedB64)
        require(raw.size >= 65 + 12 + 16) { "Umschlag zu kurz" }
        val ephPub = pointToKey(raw.copyOfRange(0, 65))
        val nonce = raw.copyOfRange(65, 77)
        val ct = raw.copyOfRange(77, raw.size)
        // ECDH between this PC's private key and the sender's one-time public point gives the
        // shared secret.
        val ka = KeyAgreement.getInstance("ECDH").apply { init(priv); doPhase(ephPub, true) }
        // A 32-byte output gives an AES-256 key.
        val k = hkdf(ka.generateSecret(), INFO.toByteArray(Charsets.UTF_8), 32)
        return aesGcm(Cipher.DECRYPT_MODE, k, nonce, ct)
    }

    /** Einpacken gegen einen öffentlichen Schlüssel (X9.62-Punkt, Base64). */
    fun eciesSeal(pubkeyB64: String, data: ByteArray): String {
        // Creates a new one-time key pair for every seal, so two envelopes for the same recipient
        // use different keys.
        val eph = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        val ka = KeyAgreement.getInstance("ECDH").apply {
            init(eph.private); doPhase(pointToKey(Base64.getDecoder().decode(pubkeyB64)), true)
        }
        val k = hkdf(ka.generateSecret(), INFO.toByteArray(Charsets.UTF_8), 32)
        // A fresh random nonce for each seal; reusing a nonce under the same key would break GCM.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val ct = aesGcm(Cipher.ENCRYPT_MODE, k, nonce, data)
        // The layout point || nonce || ciphertext with tag is exactly what eciesOpen splits apart.
        val envelope = uncompressedPoint(eph.public as ECPublicKey) + nonce + ct
        return Base64.getEncoder().encodeToString(envelope)
    }

    /** Inhalts-Verschlüsselung: einpacken (Nonce || AES-GCM). */
    fun contentSeal(k: ByteArray, plain: ByteArray): String {
        // The output is nonce || ciphertext with tag, the layout contentOpen expects; k must be
        // 16, 24 or 32 bytes long for AES.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return Base64.getEncoder().encodeToString(nonce + aesGcm(Cipher.ENCRYPT_MODE, k, nonce, plain))
    }

    /** Inhalts-Verschlüsselung: auspacken. */
    private fun contentOpen(k: ByteArray, ctB64: String): ByteArray {
        val raw = Base64.getDecoder().decode(ctB64)
        // The minimum is a 12-byte nonce plus the 16-byte tag.
        require(raw.size >= 12 + 16) { "ct zu kurz" }
        return aesGcm(Cipher.DECRYPT_MODE, k, raw.copyOfRange(0, 12),
            raw.copyOfRange(12, raw.size))
    }

    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag is appended on encrypt and checked on decrypt; a mismatch makes doFinal
        // throw.
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return c.doFinal(data)
    }

    /** HKDF-SHA256 mit Null-Salt, ein Block (RFC 5869). */
    private fun hkdf(ikm: ByteArray, info: ByteArray, len: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Extract step: the 32 zero bytes are the HMAC key and ikm is the message.
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info)
        // Expand step with a single block, T(1) = HMAC(prk, info || 0x01), so len may be at most
        // 32.
        mac.update(0x01.toByte())
        return mac.doFinal().copyOf(len)
    }

    /** 0x04 || X|| Y (65 Byte). */
    private fun uncompressedPoint(pub: ECPublicKey): ByteArray {
        // Both coordinates are forced to exactly 32 bytes so the point is always 65 bytes long.
        val x = unsigned32(pub.w.affineX)
        val y = unsigned32(pub.w.affineY)
        return byteArrayOf(0x04) + x + y
    }

    /** X9.62-ungepackter Punkt (65 Byte) → ECPublicKey (secp256r1). */
    private fun pointToKey(point: ByteArray): PublicKey {
        // Only uncompressed points with prefix 0x04 are accepted; compressed or wrong-length input
        // throws.
        require(point.size == 65 && point[0] == 0x04.toByte()) { "kein X9.62-Punkt" }
        val x = BigInteger(1, point.copyOfRange(1, 33))
        val y = BigInteger(1, point.copyOfRange(33, 65))
        // Gets the secp256r1 curve parameters so the raw coordinates can be turned into a key; the
        // points are not checked against any other curve.
        val params = AlgorithmParameters.getInstance("EC")
            .apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        return KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
    }

    /** BigInteger als 32-Byte-Big-Endian (führendes Null-Byte abgeschnitten/aufgefüllt). */
    private fun unsigned32(v: BigInteger): ByteArray {
        // toByteArray is signed big-endian, so its length varies with the value.
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            // Example: an X whose top bit is set comes out as 33 bytes with a leading 0 sign byte,
            // which is removed here.
            b.size == 33 && b[0] == 0.toByte() -> b.copyOfRange(1, 33)
            // Example: a value that fits in 31 bytes gets one zero byte added at the front.
            b.size < 32 -> ByteArray(32 - b.size) + b
            else -> b.copyOfRange(b.size - 32, b.size)
        }
    }
}
