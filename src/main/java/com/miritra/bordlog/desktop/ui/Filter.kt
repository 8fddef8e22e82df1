/*
 * Draws a filter field as an outlined text field with a dropdown menu below it. Each option is a
 * pair of a nullable value and a display text, and the caller receives the picked value through
 * onWahl. Two remembered states, the open flag and the optional search text, drive the menu.
 * Typing narrows the list, while picking, Done, dismissal or losing focus clears the search. The
 * field width comes from feldBreite, which measures all texts and the label, adds padding and
 * clamps the result.
 */
package com.miritra.bordlog.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

/**
 * Polsterung für Rahmen + innere Label-Räume.
 */
private val POLSTER = 74.dp
/**
 * The final width in feldBreite is clamped to MIN and MAX. For example, 20dp of text plus POLSTER
 * gives 94dp, which is raised to 96dp.
 */
private val MIN = 96.dp
private val MAX = 300.dp

/**
 * Filterfeld mit Auswahlliste unterhalb des Feldes.
 *
 * Bei `freitext` wird direkt im Feld getippt und die Liste danach gefiltert;
 * beim Fokus öffnet sich die Liste. Der dargestellte Wert ergibt sich aus
 * `auswahl`, sonst aus dem Eintrag ohne Wert.
 */
@Composable
fun FilterFeld(
    label: String,
    auswahl: String,
    optionen: List<Pair<String?, String>>, // (wert = null -> Alle, anzeige)
    freitext: Boolean = true,
    onWahl: (String?) -> Unit,
) {
    // The display text of the first option whose value is null labels the "all" entry. It is empty
    // if no such option exists.
    val alleText = optionen.firstOrNull { it.first == null }?.second ?: ""
    // auswahl is compared against display texts, not values, so it holds what the field shows.
    val initialText = auswahl.ifBlank { alleText }

    var offen by remember { mutableStateOf(false) }
    // null means no search is running. An empty string is different: it shows an empty field and
    // lists every option.
    var suche by remember { mutableStateOf<String?>(null) }

    // This flag drives the accent colours and decides which menu entry counts as active.
    val gewaehlt = auswahl.isNotBlank()

    // Feldbreite bemisst sich an der breitesten Option, dem angezeigten Wert
    // und dem Label, damit das Layout beim Wechsel des Wertes nicht springt.
    val wertStil = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp)
    // initialText is measured too, so a selection missing from the options still fits.
    val breite = feldBreite(label, optionen.map { it.second } + initialText, wertStil)

    // The list is recomputed only when suche or optionen change.
    val gefiltert = remember(suche, optionen) {
        // The search is trimmed, so " ab " becomes "ab". With options (null,"Alle"), ("x","Abend")
        // and ("y","Zug"), this keeps Alle and Abend. The null entry always stays so the filter
        // can be reset.
        val q = suche?.trim().orEmpty()
        if (q.isBlank()) optionen
        else optionen.filter { (wert, text) ->
            wert == null || text.contains(q, ignoreCase = true)
        }
    }

    // Übernimmt einen Wert und schließt die Liste.
    fun waehle(wert: String?) {
        // The callback runs first, then the local search and menu state are cleared.
        onWahl(wert)
        suche = null
        offen = false
    }

    Box {
        // While a search is active the typed text is shown. Otherwise the field shows the
        // selection or the all-label.
        val anzeigeText = suche ?: initialText

        OutlinedTextField(
            value = anzeigeText,
            onValueChange = { neu ->
                if (freitext) {
                    // Without freitext, edits are ignored and the field is read-only.
                    suche = neu
                    offen = true
                }
            },
            modifier = Modifier
                .width(breite)
                .heightIn(min = 54.dp)
                // Fokus öffnet die Liste, Fokusverlust verwirft die Suche.
                .onFocusChanged { f ->
                    if (f.isFocused) {
                        // Gaining focus opens the menu even before anything is typed.
                        offen = true
                    } else {
                        // Losing focus throws away the typed text, so the field reverts to
                        // initialText.
                        suche = null
                        offen = false
                    }
                },
            readOnly = !freitext,
            textStyle = wertStil,
            label = {
                Text(
                    text = label,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Visible,
                    style = MaterialTheme.typography.labelSmall,
                )
            },
            trailingIcon = {
                IconButton(onClick = { offen = !offen }, modifier = Modifier.size(28.dp)) {
                    // The icon takes the accent tint once a selection exists.
                    Icon(
                        imageVector = Icons.Outlined.ArrowDropDown,
                        contentDescription = label,
                        tint = if (gewaehlt) accent else fgMuted,
                        modifier = Modifier.size(20.dp),
                    )
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    val erster = gefiltert.firstOrNull { it.first != null }
                    if (erster != null) waehle(erster.first)
                    else {
                        // On Done the first filtered option with a real value is picked. If only
                        // the null entry remains, the menu just closes and the selection stays
                        // unchanged.
                        suche = null
                        offen = false
                    }
                },
            ),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = if (gewaehlt) accent else border,
                focusedBorderColor = accent,
                unfocusedTextColor = if (gewaehlt) fgPrimary else fgMuted,
                focusedTextColor = fgPrimary,
                unfocusedLabelColor = fgMuted,
                focusedLabelColor = accent,
                unfocusedContainerColor = bgCard,
                focusedContainerColor = bgCard,
            ),
        )

        // The menu lists only the filtered options. Dismissing it also discards the search.
        DropdownMenu(
            expanded = offen,
            onDismissRequest = {
                offen = false
                suche = null
            },
        ) {
            // `auswahl` markiert den aktiven Wert.
            gefiltert.forEach { (wert, text) ->
                val aktiv = (wert == null && !gewaehlt) || (wert != null && text == auswahl)
                // The null entry is active when nothing is selected. Any other entry is active
                // when its text equals auswahl, so two options with the same text are both marked.
                DropdownMenuItem(
                    text = {
                        Text(
                            text            = text,
                            maxLines        = 1,
                            overflow        = TextOverflow.Ellipsis,
                            style           = MaterialTheme.typography.bodySmall,
                            color           = if (aktiv) accent else if (wert == null) fgMuted else fgPrimary,
                        )
                    },
                    onClick = { waehle(wert) },
                )
            }
        }
    }
    
}

/**
 * Returns a width wide enough for the widest text and for the label.
 */
@Composable
private fun feldBreite(label: String, texte: List<String>, stil: TextStyle): Dp {
    val messer = rememberTextMeasurer()
    val dichte = LocalDensity.current

    // Label-Stil wie im OutlinedTextField, damit das Label mitgemessen wird.
    val labelStil = MaterialTheme.typography.labelSmall

    // Schlüssel aus Label und Texten, damit die Breite bei geänderten Texten
    // neu gemessen wird.
    val schluessel = label + "\u001F" + texte.joinToString("\u001F")

    // The key joins the texts with a separator character, so ["ab","c"] and ["a","bc"] produce
    // different keys and trigger a new measurement.
    return remember(schluessel, stil, labelStil, dichte) {
        // Leere Liste ergibt Breite 0; dann zählt nur das Label.
        val wert = texte.maxOfOrNull { messer.measure(it, stil).size.width } ?: 0
        // The label is measured in the same labelSmall style the text field uses for it.
        val kopf = messer.measure(label, labelStil).size.width
        // Pixel widths become dp through the current density. For example, 200px at density 2
        // gives 100dp, plus 74dp of padding is 174dp, which lies inside the range.
        val roh = with(dichte) { max(wert, kopf).toDp() }
        (roh + POLSTER).coerceIn(MIN, MAX)
    }
}
