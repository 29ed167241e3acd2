/*
 * Reads the current account from /v1/me into the email and verified states.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun loadVerificationState(
    api: SelbemexClient,
    emailState: MutableState<String>,
    verifiedState: MutableState<Boolean>,
) {
    val me = api.request(HttpMethod.Get, "/v1/me")
    // An absent email key yields an empty string, and email_verified counts only when it parses as
    // true.
    emailState.value = me["email"]?.jsonPrimitive?.content.orEmpty()
    verifiedState.value = me["email_verified"]?.jsonPrimitive?.booleanOrNull == true
}
