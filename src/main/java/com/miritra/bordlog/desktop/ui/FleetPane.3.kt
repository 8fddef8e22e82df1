package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Remembers one Feld per key and lets it follow the latest value on every recomposition.
@Composable
private fun <T> folgend(schluessel: Any?, frisch: T): Feld<T> {
    val feld = remember(schluessel) { Feld(frisch) }
    feld.folge(frisch)
    return feld
}

@Composable
fun BildFeld(
    titel: String,
    remotePath: String?,
    receiptsFolder: String,
    gross: Boolean = false,
    busy: Boolean = false,
    onGross: (File) -> Unit,
    onWaehlen: (File) -> Unit,
) {
    // Not keyed on remotePath, so a failed-copy message stays after switching to another path
    // until the next copy attempt.
    var kopieFehler by remember { mutableStateOf(false) }
    // Keyed on remotePath so a new path starts with fresh state, and flags left by a cancelled
    // lookup for the old path are discarded.
    var datei by remember(remotePath) { mutableStateOf<File?>(null) }
    var laedt by remember(remotePath) { mutableStateOf(false) }
    var fehlt by remember(remotePath) { mutableStateOf(false) }

    LaunchedEffect(remotePath) {
        // A blank or null path means no photo, not a missing one, so the "none" text shows instead
        // of the warning.
        if (remotePath.isNullOrBlank()) { datei = null; fehlt = false; return@LaunchedEffect }
        laedt = true
        // Only an existing regular file counts; a directory or absent file yields null and marks
        // it missing.
        val f = withContext(Dispatchers.IO) { File(receiptsFolder, remotePath).takeIf { it.isFile } }
        laedt = false
        datei = f
        fehlt = f == null
    }

    val bild = remember(datei) { datei?.let { BildAnsicht.lade(it) } }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(titel, color = fgMuted, style = MaterialTheme.typography.labelSmall)
        // Loading wins over everything, and a decoded image wins over the missing warning; if
        // decoding gives null, the file name is shown instead.
        when {
            laedt -> Text(I18n.t("med.loading"), color = fgMuted, style = MaterialTheme.typography.bodySmall)
            bild != null -> Image(
                bitmap = bild.toComposeImageBitmap(),
                contentDescription = titel,
                modifier = Modifier.fillMaxWidth().height(if (gross) 200.dp else 120.dp)
                    .clickable(onClick = { datei?.let(onGross) }),
            )
            fehlt -> Text(I18n.t("veh_photo_fetch_failed"), color = warn, style = MaterialTheme.typography.bodySmall)
            datei != null -> Text(datei!!.name, color = fgSecondary, style = MaterialTheme.typography.bodySmall)
            else -> Text(I18n.t("veh_photo_none"), color = fgMuted, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(enabled = !busy, onClick = { waehleBild()?.let(onWaehlen) }) {
                Text(I18n.t("med.photo_choose"))
            }
            if (datei != null) {
                OutlinedButton(onClick = {
                    kopieFehler = !speichereKopie(datei!!)
                }) { Text(I18n.t("med.kopieren")) }
            }
        }
        if (kopieFehler) Text(I18n.t("med.kopie_fehl"), color = danger, style = MaterialTheme.typography.bodySmall)
    }
}
