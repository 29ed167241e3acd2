/*
 * Submits the stored challenge id and the typed code for email confirmation, then flags the email
 * verified.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun confirmEmailVerification(
    api: SelbemexClient,
    challengeState: MutableState<String>,
    codeState: MutableState<String>,
    verifiedState: MutableState<Boolean>,
) {
    val body = buildJsonObject {
        put("challenge_id", challengeState.value)
        put("code", codeState.value)
    }
    api.request(HttpMethod.Post, "/v1/me/email-verification/confirm", body)
    // Reached only when the request does not throw; on an exception the flag and typed code stay
    // unchanged.
    verifiedState.value = true
    codeState.value = ""
}
