package com.selbemex.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.selbemex.mobile.network.SelbemexClient
import com.selbemex.ui.SelbemexFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file shows one part of the AdministrationDashboard screen: the fields for
// the base or carrier invitation form, the invite button and the dismiss button.

@Composable
private fun BaseOrCarrierFields(
    kind: String,
    emailState: MutableState<String>,
    nameState: MutableState<String>,
    cuitState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(if (kind == "base") {
            "La base se habilitará sobre una cuenta existente de SELBEMEX."
        } else {
            "El fletero recibirá una invitación en la campana de la app."
        })

        OutlinedTextField(
            value = emailState.value,
            onValueChange = {
                emailState.value = it.trim()
            },
            label = { Text("Email del titular") },
            singleLine = true,
        )

        if (kind == "base") {
            OutlinedTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                label = { Text("Nombre de la empresa") },
            )

            OutlinedTextField(
                value = formatCUIT(cuitState.value),
                onValueChange = { value ->
                    // Keep only the digits, at most the 11 of a CUIT
                    val digits = value.filter(Char::isDigit).take(11)
                    cuitState.value = digits
                },
                label = { Text("CUIT") },
            )
        }

        errorState.value?.let { message ->
            SelbemexFeedback(message)
        }
    }
}

@Composable
private fun InviteButton(
    scope: CoroutineScope,
    api: SelbemexClient,
    loadingState: MutableState<Boolean>,
    emailState: MutableState<String>,
    selectedZonesState: MutableState<Set<String>>,
    assigningZonesState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val onClick: () -> Unit = remember(scope, api) {
        {
            scope.launch {
                sendInvitation(
                    loading = loadingState,
                    api = api,
                    email = emailState,
                    selectedZoneIds = selectedZonesState,
                    assigningZones = assigningZonesState,
                    errorMessage = errorState,
                )
            }
        }
    }
    Button(
        onClick = onClick,
        enabled = !loadingState.value && emailState.value.contains('@') && selectedZonesState.value.isNotEmpty(),
    ) {
        Text("Enviar invitación")
    }
}

@Composable
private fun CloseZonesButton(
    assigningZonesState: MutableState<Boolean>,
) {
    val onClick = remember { { assigningZonesState.value = false } }
    TextButton(onClick = onClick) {
        Text("Cancelar")
    }
}
