/*
 * Asks the server to start an email verification, storing the returned challenge id and clearing
 * any typed code.
 */
package com.selbemex.backoffice

import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.jsonPrimitive

suspend fun requestEmailVerification(
    api: SelbemexClient,
    challengeState: MutableState<String>,
    codeState: MutableState<String>,
) {
    val result = api.request(HttpMethod.Post, "/v1/me/email-verification")
    // Without a challenge_id key the id becomes empty.
    challengeState.value = result["challenge_id"]?.jsonPrimitive?.content.orEmpty()
    codeState.value = ""
}
