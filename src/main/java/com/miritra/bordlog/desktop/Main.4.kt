package com.miritra.bordlog.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.miritra.bordlog.desktop.ui.I18n
import com.miritra.bordlog.desktop.ui.danger
import com.miritra.bordlog.desktop.ui.fgSecondary

/**
 * Sperrbildschirm: blockiert, bis der richtige Code eingegeben wurde.
 */
@Composable
private fun LockPasswordPane() {
    var pw by remember { mutableStateOf("") }
    var falsch by remember { mutableStateOf(false) }

    fun versuche() {
        val stored = CurrentDb.get()?.let { BordLogRepository(it).loadSettings()["access_password"] }.orEmpty()
        if (pw == stored) {
            CurrentDb.refreshLockState()
            falsch = false
        } else {
            falsch = true
        }
    }

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource("bordlog.png"), null, Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(I18n.t("sec.locked_title"), color = fgSecondary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = pw,
            onValueChange = { pw = it; falsch = false },
            label = { Text(I18n.t("sec.access_password")) },
            visualTransformation = PasswordVisualTransformation(),
            isError = falsch,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { versuche() }),
            modifier = Modifier.widthIn(max = 320.dp),
        )
        if (falsch) {
            Spacer(Modifier.height(6.dp))
            Text(I18n.t("sec.wrong"), color = danger, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(14.dp))
        Button(onClick = { versuche() }, enabled = pw.isNotBlank()) { Text(I18n.t("sec.unlock")) }
    }
}
