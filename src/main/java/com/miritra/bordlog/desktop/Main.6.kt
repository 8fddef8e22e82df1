package com.miritra.bordlog.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.ui.I18n
import com.miritra.bordlog.desktop.ui.SectionCard
import com.miritra.bordlog.desktop.ui.danger

/** Fehlerzustand: klare Meldung plus sofort wirkender Knopf. */
@Composable
private fun ErrorPane(message: String, onFix: () -> Unit) {
    // Scrolls so a long message and the button below it stay reachable in a small window.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SectionCard(I18n.t("err.load"), Modifier.fillMaxWidth()) {
            // Shown verbatim; only the title and button label go through I18n.
            Text(message, color = danger)
            Spacer(Modifier.height(8.dp))
            // Only invokes onFix; any reload is up to the caller.
            Button(onFix) { Text(I18n.t("err.retry")) }
        }
    }
}
