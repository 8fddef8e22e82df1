package com.miritra.bordlog.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.data.Fleet
import com.miritra.bordlog.desktop.data.Settings
import com.miritra.bordlog.desktop.ui.Accent
import com.miritra.bordlog.desktop.ui.BgElev
import com.miritra.bordlog.desktop.ui.FgMuted
import com.miritra.bordlog.desktop.ui.FgSecondary
import com.miritra.bordlog.desktop.ui.Gate
import com.miritra.bordlog.desktop.ui.I18n
import com.miritra.bordlog.desktop.ui.Warn
import java.text.SimpleDateFormat
import java.util.Date

// Top bar with the title, the role label, the sync warning badge, the device summary and the reload control.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TopBar(fleet: Fleet?, loading: Boolean, warnKey: String?, onReload: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(52.dp).background(BgElev)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "BordLog",
            style = MaterialTheme.typography.titleLarge,
            color = Accent
        )
        Spacer(Modifier.width(10.dp))
        Text(
            I18n.t("app.role"),
            style = MaterialTheme.typography.titleMedium,
            color = FgSecondary
        )
        // The weighted spacer takes all leftover width, so the badge, device summary and reload
        // control sit at the right edge.
        Spacer(Modifier.weight(1f))
        if (warnKey != null) {
            TooltipArea(tooltip = {
                Surface(shape = RoundedCornerShape(6.dp), color = BgElev) {
                    Text(
                        I18n.t(warnKey), style = MaterialTheme.typography.labelSmall,
                        color = Warn,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }) {
                // The tooltip key doubles as the icon's content description.
                Icon(
                    Icons.Outlined.SyncProblem, I18n.t(warnKey),
                    modifier = Modifier.size(18.dp), tint = Warn
                )
            }
            // This gap lives inside the branch, so no empty space is left without a badge.
            Spacer(Modifier.width(10.dp))
        }
        if (fleet != null) {
            // exportedAt is read as epoch milliseconds and shown in the JVM default time zone; 0
            // would print 01.01.1970 00:00 in UTC. A new formatter is built on each recomposition,
            // so no SimpleDateFormat instance is shared.
            val zeit = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(fleet.exportedAt))
            Text(
                I18n.f("ov.devices", fleet.aktiveGeraete(System.currentTimeMillis()), zeit),
                style = MaterialTheme.typography.bodySmall, color = FgMuted
            )
            Spacer(Modifier.width(14.dp))
        }
        // While loading, the spinner replaces the button, so a reload cannot be started twice.
        if (loading) {
            CircularProgressIndicator(
                strokeWidth = 2.dp, color = Accent,
                modifier = Modifier.size(20.dp)
            )
        } else {
            // Reload stays disabled until the gate is unlocked and settings are configured.
            OutlinedButton(
                onClick = onReload, enabled = Gate.unlocked && Settings.isConfigured()
            ) { Text(I18n.t("cfg.test")) }
        }
    }
}
