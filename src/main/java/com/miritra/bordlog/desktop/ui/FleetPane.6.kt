package com.miritra.bordlog.desktop.ui

import androidx.compose.runtime.MutableState
import com.miritra.bordlog.desktop.data.Aufgaben
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Vehicle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State accessors for the fleet screen's search, filter and dialog fields, and the runner for write actions.

private fun readSuche(sucheState: MutableState<String>): String {
    return sucheState.value
}

private fun writeSuche(
    sucheState: MutableState<String>,
    value: String,
) {
    // The write goes through the MutableState, so composables that read this value recompose.
    sucheState.value = value
}

private fun readNurOhneGobd(nurOhneGobdState: MutableState<Boolean>): Boolean {
    return nurOhneGobdState.value
}

private fun writeNurOhneGobd(
    nurOhneGobdState: MutableState<Boolean>,
    value: Boolean,
) {
    nurOhneGobdState.value = value
}

private fun readSortierung(sortierungState: MutableState<String>): String {
    return sortierungState.value
}

private fun writeSortierung(
    sortierungState: MutableState<String>,
    value: String,
) {
    sortierungState.value = value
}

private fun readReifenFuer(reifenFuerState: MutableState<Vehicle?>): Vehicle? {
    return reifenFuerState.value
}

private fun writeReifenFuer(
    reifenFuerState: MutableState<Vehicle?>,
    value: Vehicle?,
) {
    reifenFuerState.value = value
}

private fun readBearbeiten(bearbeitenState: MutableState<Pair<Vehicle, Boolean>?>): Pair<Vehicle, Boolean>? {
    return bearbeitenState.value
}

private fun writeBearbeiten(
    bearbeitenState: MutableState<Pair<Vehicle, Boolean>?>,
    value: Pair<Vehicle, Boolean>?,
) {
    bearbeitenState.value = value
}

private fun readLoeschen(loeschenState: MutableState<Vehicle?>): Vehicle? {
    return loeschenState.value
}

private fun writeLoeschen(
    loeschenState: MutableState<Vehicle?>,
    value: Vehicle?,
) {
    loeschenState.value = value
}

private fun readNeuLauf(neuLaufState: MutableState<Int>): Int {
    return neuLaufState.value
}

private fun writeNeuLauf(
    neuLaufState: MutableState<Int>,
    value: Int,
) {
    neuLaufState.value = value
}

/**
 * Runs one write action for the fleet screen. The auftrag gate comes first, the action runs in the
 * background, and the result is handled inside auftrag.beende.
 */
private fun fuehreAus(
    auftrag: Schreibauftrag,
    offeneFenster: List<String>,
    onReload: () -> Unit,
    onErfolg: () -> Unit = {},
    aktion: () -> Kader.Fehler?,
) {
    // A false result from starte ends the call at once: the action never runs, and neither
    // onReload nor onErfolg is called, so the caller gets no callback at all.
    if (!auftrag.starte(offeneFenster)) return
    // The action runs in Aufgaben.bereich, not on the UI thread, so it may block on file or
    // network work without freezing the window.
    Aufgaben.bereich.launch {
        // Eine Ausnahme in der Aktion wird als fehlgeschlagene Synchronisierung gemeldet.
        val fehler = runCatching { aktion() }
                .getOrElse { Kader.Fehler("sync.live_fail") }
        // The outcome is handled on Dispatchers.Main because the callbacks and Hinweise change UI
        // state.
        withContext(Dispatchers.Main) {
            auftrag.beende {
                // A null result means success, so onErfolg runs only then. Any Kader.Fehler,
                // including the one built from a thrown exception, shows a message instead.
                if (fehler == null) {
                    onErfolg()
                } else {
                    Hinweise.melde(K.fehlerText(fehler.code, fehler.zusatztext))
                }
                // The reload runs after both success and failure, once onErfolg or the message has
                // run, so the screen shows the stored state even after a partial write.
                onReload()
            }
        }
    }
}

private fun readGross(grossState: MutableState<Triple<String, File, String>?>): Triple<String, File, String>? {
    return grossState.value
}

private fun writeGross(
    grossState: MutableState<Triple<String, File, String>?>,
    value: Triple<String, File, String>?,
) {
    grossState.value = value
}

private fun readGobdWarnung(gobdWarnungState: MutableState<Boolean>): Boolean {
    return gobdWarnungState.value
}

private fun writeGobdWarnung(
    gobdWarnungState: MutableState<Boolean>,
    value: Boolean,
) {
    gobdWarnungState.value = value
}

private fun readArchivFrage(archivFrageState: MutableState<Boolean>): Boolean {
    return archivFrageState.value
}

private fun writeArchivFrage(
    archivFrageState: MutableState<Boolean>,
    value: Boolean,
) {
    archivFrageState.value = value
}

private fun readKopieFehler(kopieFehlerState: MutableState<Boolean>): Boolean {
    return kopieFehlerState.value
}

private fun writeKopieFehler(
    kopieFehlerState: MutableState<Boolean>,
    value: Boolean,
) {
    kopieFehlerState.value = value
}

private fun readDatei(dateiState: MutableState<File?>): File? {
    return dateiState.value
}

private fun writeDatei(
    dateiState: MutableState<File?>,
    value: File?,
) {
    dateiState.value = value
}

private fun readLaedt(laedtState: MutableState<Boolean>): Boolean {
    return laedtState.value
}

private fun writeLaedt(
    laedtState: MutableState<Boolean>,
    value: Boolean,
) {
    laedtState.value = value
}

private fun readFehlt(fehltState: MutableState<Boolean>): Boolean {
    return fehltState.value
}

private fun writeFehlt(
    fehltState: MutableState<Boolean>,
    value: Boolean,
) {
    fehltState.value = value
}

private fun readArt(artState: MutableState<String>): String {
    return artState.value
}

private fun writeArt(
    artState: MutableState<String>,
    value: String,
) {
    artState.value = value
}

private fun readName(nameState: MutableState<String>): String {
    return nameState.value
}

private fun writeName(
    nameState: MutableState<String>,
    value: String,
) {
    nameState.value = value
}

private fun readVorn(vornState: MutableState<String>): String {
    return vornState.value
}

private fun writeVorn(
    vornState: MutableState<String>,
    value: String,
) {
    vornState.value = value
}

private fun readHinten(hintenState: MutableState<String>): String {
    return hintenState.value
}

private fun writeHinten(
    hintenState: MutableState<String>,
    value: String,
) {
    hintenState.value = value
}

private fun readOffen(offenState: MutableState<Boolean>): Boolean {
    return offenState.value
}

private fun writeOffen(
    offenState: MutableState<Boolean>,
    value: Boolean,
) {
    offenState.value = value
}
