/*
 * Stand-in of the SELBEMEX API server: the signed-in operator and the verification of their email.
 * A new code goes to the stand-in's mailbox (and its output) instead of an email.
 */
package com.selbemex.stub

import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.random.Random

private class Challenge(val id: String, val code: String, val sentAt: Instant, var attempts: Int = 0, var used: Boolean = false)

internal fun StubServer.meRoutes() {
    val email = "operaciones@selbemex.example"
    var verified = false
    var challenge: Challenge? = null
    route("GET", "/v1/me") { obj("id" to "usr-operator", "email" to email, "name" to "Operaciones SELBEMEX", "email_verified" to verified) }
    route("POST", "/v1/me/email-verification") {
        if (verified) fail(409, "email_already_verified", "El correo ya está verificado.")
        val last = challenge
        if (last != null && Duration.between(last.sentAt, now()) < Duration.ofMinutes(1)) fail(429, "otp_resend_limited", "Esperá un minuto antes de pedir otro código.")
        val next = Challenge(UUID.randomUUID().toString(), "%06d".format(Random.nextInt(1_000_000)), now())
        challenge = next
        mail("Código de verificación para $email: ${next.code}")
        obj("challenge_id" to next.id, "expires_at" to next.sentAt.plus(Duration.ofMinutes(10)).toString())
    }
    route("POST", "/v1/me/email-verification/confirm") { call ->
        val current = challenge?.takeIf { it.id == call.text("challenge_id") && !it.used }
            ?: fail(400, "invalid_or_expired_otp", "El código es incorrecto o venció.")
        current.attempts++
        if (current.attempts > 5 || Duration.between(current.sentAt, now()) > Duration.ofMinutes(10) || current.code != call.text("code")) {
            fail(400, "invalid_or_expired_otp", "El código es incorrecto o venció.")
        }
        current.used = true
        verified = true
        obj("email" to email, "email_verified" to true)
    }
}
