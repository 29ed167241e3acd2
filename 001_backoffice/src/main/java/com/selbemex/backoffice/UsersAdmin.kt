/*
 * Formats raw JSON user and trip fields as Spanish display text for Argentina: string fields,
 * Buenos Aires timestamps, cent amounts, status labels and app names.
 */
package com.selbemex.backoffice

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray

fun JsonObject.userText(k:String)=(this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
/**
 * Unparsable input is returned unchanged, and blank input becomes "Sin registro".
 */
fun userDate(v:String)=runCatching { java.time.Instant.parse(v).atZone(java.time.ZoneId.of("America/Argentina/Buenos_Aires")).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) }.getOrDefault(v.ifBlank { "Sin registro" })
/**
 * v holds cents, so "12345" becomes 123.45 before formatting; non-numeric input counts as zero.
 */
fun userMoney(v:String,currency:String="ARS")=java.text.NumberFormat.getCurrencyInstance(Locale.forLanguageTag("es-AR")).format((v.toLongOrNull()?:0L)/100.0)+" $currency"
/**
 * Unknown status codes pass through unchanged.
 */
private fun userStatus(v:String)=mapOf("pending_assignment" to "Buscando conductor","accepted" to "Asignado","completed" to "Finalizado","expired" to "Vencido","cancelled" to "Cancelado")[v]?:v
/**
 * A missing apps array, or names that are all blank, yields the fallback label.
 */
fun userApps(row:JsonObject)=row["apps"]?.jsonArray?.joinToString(" · "){(it as JsonObject).userText("name").ifBlank{"App sin identificar"}}.orEmpty().ifBlank{"App sin identificar"}
