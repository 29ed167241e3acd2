/*
 * Shows an admin screen that lists passenger ride requests from the backend. It offers filters for
 * ride status, driver assignment and free-text search, 25-row paging, and rows that expand to show
 * details and a cancel action. The filters, offset and a reload counter are keys of one
 * LaunchedEffect. Changing any of them cancels the running poll, clears the table and starts a new
 * fetch loop that repeats every 3 seconds. The loop writes rows, total, busy and error, which the
 * layout below only reads.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbemex.mobile.network.SelbemexClient

import io.ktor.http.HttpMethod

import java.math.BigDecimal
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Pairs each status value sent to the server with its chip label. The empty value is sent as an
 * empty status parameter and is the chip that clears the status filter.
 */
internal val rideStates = listOf("pending_assignment" to "Pendientes", "accepted" to "Asignadas", "completed" to "Finalizadas", "expired" to "Vencidas", "cancelled" to "Canceladas", "" to "Todas")
/**
 * Returns "" when the key is missing, holds an object or array, or is JSON null, so callers can
 * use isEmpty or ifBlank checks instead of null checks.
 */
internal fun JsonObject.rideValue(k: String) = (get(k) as? JsonPrimitive)?.contentOrNull.orEmpty()
/**
 * Treats the input as hundredths. For example, "123456" becomes 1234.56 and shows as "$ 1.234,56",
 * and "1500" shows as "$ 15" because the optional decimals are dropped. Non-numeric input shows as
 * "$ 0".
 */
internal fun adminMoney(minor: String) = "$ " + DecimalFormat("#,##0.##", DecimalFormatSymbols().apply { groupingSeparator='.'; decimalSeparator=',' }).format(BigDecimal.valueOf(minor.toLongOrNull() ?: 0L,2))
/**
 * Any failure, such as a missing or unparsable departure_at or an unknown zone id, gives "Sin
 * horario" instead of throwing during composition.
 */
internal fun adminRideTime(req: JsonObject) = runCatching {
    // A blank timezone falls back to Buenos Aires (UTC-3), so an instant of 12:00Z is shown as
    // 09:00.
    val zone=req.rideValue("timezone").ifBlank{"America/Argentina/Buenos_Aires"}
    Instant.parse(req.rideValue("departure_at")).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
}.getOrDefault("Sin horario")
/**
 * The reason text of a ride's error_message: known codes in words, any other message as it comes,
 * and "" when there is none.
 */
private fun errorLabel(message: String) = when (message) {
    "no_driver_available" -> "Ningún conductor aceptó el viaje antes de la salida."
    "payment_not_confirmed" -> "El pago no se confirmó a tiempo."
    "departure_passed" -> "La hora de salida pasó sin asignación."
    else -> message
}

@Composable
fun PassengerDispatchAdmin(api: SelbemexClient) {
    // Holds the current page as returned by the server. It is replaced whole on each poll and
    // never merged.
    var rows by remember { mutableStateOf(listOf<JsonObject>()) }
    var total by remember { mutableStateOf(0L) }
    var status by remember { mutableStateOf("pending_assignment") }
    var driver by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var offset by remember { mutableStateOf(0L) }; var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf("") }
    // opened holds the id of the one expanded card, or null. The reload counter exists only as an
    // effect key, so bumping it restarts the fetch even when no filter changed.
    var opened by remember { mutableStateOf<String?>(null) }; val reload=remember{mutableIntStateOf(0)}
    LaunchedEffect(status, driver, search, offset, reload.intValue) {
        fun enc(v:String)=URLEncoder.encode(v,StandardCharsets.UTF_8)
        // Runs on every restart, so stale rows from the old filters are never shown under the new
        // ones. Setting busy first also keeps the empty-state message hidden until the first
        // response arrives.
        rows=emptyList(); total=0; error=""; busy=true
        // Typing restarts the effect on each keystroke, so a request goes out only after a 350 ms
        // pause in typing. Filter chips and paging fetch at once.
        delay(if(search.isEmpty())0 else 350)
        // Polls every 3 seconds until the filters change
        while(isActive){
            busy=true
            try{
                val r=api.request(HttpMethod.Get,"/v1/admin/passenger-rides?status=${enc(status)}&driver=${enc(driver)}&search=${enc(search)}&offset=$offset")
                // A missing "rides" array throws and falls into the generic error branch. A
                // missing total falls back to the size of this page.
                rows=r["rides"]!!.jsonArray.map{it.jsonObject}; total=r.rideValue("total").toLongOrNull()?:rows.size.toLong(); error=""
            }catch(e:CancellationException){ throw e }
            catch(e:Exception){ error="No pudimos actualizar. Los datos visibles pueden estar desactualizados." }
            finally{ busy=false }
            // Sets the polling interval. A key change cancels this delay and ends the loop.
            delay(3000)
        }
    }
    Column(Modifier.fillMaxSize(),verticalArrangement=Arrangement.spacedBy(10.dp)){
        // Changing a filter returns to the first page and collapses any open card, because the old
        // offset and id may not exist in the new result.
        Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(6.dp)){rideStates.forEach{val(k,t)=it;FilterChip(selected=status==k,onClick={status=k;offset=0;opened=null},label={Text(t)})}}
        // Search is capped at 150 characters. Refresh is disabled while a request is in flight.
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){OutlinedTextField(search,{search=it.take(150);offset=0;opened=null},Modifier.weight(1f),label={Text("Buscar por pasajero, conductor o recorrido")},singleLine=true);OutlinedButton({reload.intValue++},enabled=!busy){Text("Actualizar ahora")}}
        Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp)){
            listOf(""  to "Cualquier conductor", "none" to "Sin conductor", "assigned" to "Con conductor").forEach { (k,t)->FilterChip(selected=driver==k,onClick={driver=k;offset=0;opened=null},label={Text(t)}) }
            // Clears every filter, including status, which goes to "" (all) and not back to the
            // initial pending filter.
            TextButton({status="";driver="";search="";offset=0;opened=null}){Text("Limpiar filtros")}
        }
        Text("$total solicitudes · ${if(busy)"Actualizando…" else "Actualización automática"}",style=MaterialTheme.typography.bodySmall);if(error.isNotEmpty())Text(error,color=MaterialTheme.colorScheme.error)
        Row(Modifier.fillMaxWidth().padding(horizontal=12.dp),horizontalArrangement=Arrangement.spacedBy(12.dp)){Text("Recorrido / pasajero",fontWeight=FontWeight.Bold,modifier=Modifier.weight(1f));Text("Salida",fontWeight=FontWeight.Bold,modifier=Modifier.width(130.dp));Text("Importe",fontWeight=FontWeight.Bold,modifier=Modifier.width(100.dp));Text("Estado / conductor",fontWeight=FontWeight.Bold,modifier=Modifier.width(160.dp))}
        HorizontalDivider()
        // Shows the empty message only after a request has finished successfully with no rows.
        if(rows.isEmpty()&&!busy&&error.isEmpty()) Text("No hay solicitudes con estos filtros. Probá «Todas» o «Limpiar filtros».",modifier=Modifier.padding(16.dp))
        // Rows are keyed by id, so a poll that returns the same rides keeps each item, and the
        // expanded card stays matched by id.
        LazyColumn(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(6.dp)){items(rows,key={it.rideValue("id")}){r->
            val id=r.rideValue("id")
            // Clicking the open card collapses it. Clicking another card moves the expansion to
            // that card.
            Card(Modifier.fillMaxWidth().clickable{opened=if(opened==id)null else id},elevation=CardDefaults.cardElevation(1.dp)){
                Row(Modifier.padding(12.dp),horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top){
                    Column(Modifier.weight(1f)){Text(r.rideValue("from_label")+" → "+r.rideValue("to_label"),fontWeight=FontWeight.SemiBold);Text("Pasajero: "+r.rideValue("passenger_name")+" · "+r.rideValue("passenger_phone"),style=MaterialTheme.typography.bodySmall)}
                    Text(adminRideTime(r),modifier=Modifier.width(130.dp));Text(adminMoney(r.rideValue("fare_minor")),fontWeight=FontWeight.SemiBold,modifier=Modifier.width(100.dp))
                    // Driver presence is shown from whether driver_user_id is empty, not from the
                    // status.
                    Column(Modifier.width(160.dp)){Text(userStatus(r.rideValue("status")),fontWeight=FontWeight.Bold);Text(if(r.rideValue("driver_user_id").isEmpty())"Sin conductor" else "Con conductor",style=MaterialTheme.typography.bodySmall);Text("Zona ${r.rideValue("zone_slug")}",style=MaterialTheme.typography.bodySmall)}
                }
                if(opened==id){Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha=.42f)).padding(12.dp),verticalArrangement=Arrangement.spacedBy(4.dp)){
                    // Distance is shown with one decimal, so "12.345" shows as 12.3 km.
                    // Non-numeric or missing values show "Sin dato".
                    Text("Estado: ${userStatus(r.rideValue("status"))}",fontWeight=FontWeight.SemiBold);Text("Asiento: ${r.rideValue("seat")}   Distancia: ${r.rideValue("distance_km").toDoubleOrNull()?.let{"${"%.1f".format(it)} km"}?: "Sin dato"}   Espera: ${r.rideValue("wait_minutes").ifEmpty{"Sin dato"}} min")
                    // An empty journey_kind is shown as comp_zone. The local creation time has its
                    // "T" separator replaced with a space.
                    Text("Trayecto: ${r.rideValue("journey_kind").ifEmpty{"comp_zone"}}   Solicitud: ${r.rideValue("created_at_local").replace("T"," ")}")
                    Text("ID para soporte: $id",style=MaterialTheme.typography.bodySmall);Text("Si cobró de más, contactá al pasajero y ofrecé el reembolso que corresponda. No hay devoluciones automáticas.",style=MaterialTheme.typography.bodySmall)
                    // The label is built from error_message and shown only when it comes out
                    // non-empty.
                    if(errorLabel(r.rideValue("error_message")).isNotEmpty())Text("Motivo del sistema: "+errorLabel(r.rideValue("error_message")),color=MaterialTheme.colorScheme.error)
                    // The request sends the ride's own cancellation_reason, or "other" when it is
                    // blank. It then bumps the counter so the list refetches. The button is
                    // enabled only for the three listed statuses.
                    OutlinedButton({val reason=r.rideValue("cancellation_reason").ifBlank{"other"};api.op(HttpMethod.Post,"/v1/admin/passenger-rides/$id/cancel",buildJsonObject{put("reason",reason);put("source","admin_console")},"Solicitud cancelada");reload.intValue++},enabled=r.rideValue("status") in listOf("payment_pending","pending_assignment","accepted"),modifier=Modifier.padding(top=8.dp)){Text("Cancelar y liberar asientos")}
                }}
            }
        }}
        // Pages are 25 rows and offset goes down no further than 0. For example, offset 50 shows
        // "Página 3". With a total of 60, Siguiente is disabled at offset 50 because 75 is not
        // below 60.
        Row(horizontalArrangement=Arrangement.spacedBy(12.dp)){OutlinedButton({offset=(offset-25).coerceAtLeast(0);opened=null},enabled=!busy&&offset>0){Text("Anterior")};Text("Página ${offset/25+1}",modifier=Modifier.padding(top=12.dp));OutlinedButton({offset+=25;opened=null},enabled=!busy&&offset+25<total){Text("Siguiente")}}
    }
}
