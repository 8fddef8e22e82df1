package com.miritra.bordlog.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.ui.I18n
import com.miritra.bordlog.desktop.ui.accent
import com.miritra.bordlog.desktop.ui.fgMuted
import com.miritra.bordlog.desktop.ui.fgSecondary

/**
 * Full-size centred pane whose only action is the settings button, passed in as onSettings.
 */
@Composable
private fun LockPane(onSettings: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        // The null content description means screen readers skip this decorative logo.
        Image(painterResource("bordlog.png"), null, Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(I18n.t("lock.title"), color = fgSecondary,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The hint may be long; capping it at 480 dp makes it wrap instead of stretching across
        // wide windows.
        Text(I18n.t("lock.hint"), color = fgMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.widthIn(max = 480.dp))
        Spacer(Modifier.height(16.dp))
        Button(onClick = onSettings) { Text(I18n.t("main.settings")) }
    }
}

/**
 * While loading, only a spinner shows, so there is no connect button to press until loading is
 * false.
 */
@Composable
private fun EmptyPane(loading: Boolean, onConnect: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) {
        if (loading) {
            CircularProgressIndicator(color = accent)
            Spacer(Modifier.height(16.dp))
            Text(I18n.t("load.running"), color = fgMuted)
        } else {
            Text(I18n.t("load.none"), color = fgSecondary)
            Spacer(Modifier.height(12.dp))
            Button(onClick = onConnect) { Text(I18n.t("main.connect")) }
        }
    }
}
