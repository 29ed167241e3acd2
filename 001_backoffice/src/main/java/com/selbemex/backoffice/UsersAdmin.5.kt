/*
 * Holds small helpers for a users admin screen: a filtered, paged user list and a sectioned detail
 * pane for the selected user. Every piece of screen state lives in a Compose state holder created
 * by the caller and passed in, and each getter or setter reads or writes that holder's value, so
 * any composable that read it recomposes on change. Search, app and activity filter changes all
 * reset the list offset to 0. Choosing a detail tab resets the detail offset the same way. Detail
 * rows bump an integer refresh counter when they report a change.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selbemex.mobile.network.SelbemexClient
import kotlinx.serialization.json.JsonObject
import kotlin.Pair

/**
 * The refresh value is a plain counter: callers raise it to signal that data should be reloaded,
 * and only a change in its value matters.
 */
private fun usersRefresh(refreshDelegate: MutableIntState) = refreshDelegate.intValue

private fun setUsersRefresh(refreshDelegate: MutableIntState, refresh: Int) {
    refreshDelegate.intValue = refresh
}

private fun usersBusy(busyDelegate: MutableState<Boolean>) = busyDelegate.value

private fun setUsersBusy(busyDelegate: MutableState<Boolean>, busy: Boolean) {
    busyDelegate.value = busy
}

private fun usersError(errorDelegate: MutableState<String?>) = errorDelegate.value

private fun setUsersError(errorDelegate: MutableState<String?>, error: String?) {
    errorDelegate.value = error
}

private fun setUsersTotal(totalDelegate: MutableState<Long>, total: Long) {
    totalDelegate.value = total
}

private fun usersSelected(selectedDelegate: MutableState<JsonObject?>) = selectedDelegate.value

private fun setUsersSelected(selectedDelegate: MutableState<JsonObject?>, selected: JsonObject?) {
    selectedDelegate.value = selected
}

// Caps the search text at 150 characters and goes back to the first page.
private fun onUsersSearch(
    searchDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
    it: String,
) {
    setUsersSearch(searchDelegate, it.take(150))
    setUsersOffset(offsetDelegate, 0)
}

/**
 * The offset is reset on every call, even when the value is unchanged. This means a new app filter
 * is always paged from offset 0, not from the old result set's position.
 */
private fun onUsersAppChanged(
    value: String,
    appDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
) {
    setUsersApp(appDelegate, value)
    setUsersOffset(offsetDelegate, 0)
}

private fun onUsersActivityChanged(
    value: String,
    activityDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
) {
    setUsersActivity(activityDelegate, value)
    setUsersOffset(offsetDelegate, 0)
}

private fun usersItems(
    rowsDelegate: MutableState<List<JsonObject>>,
    selectedDelegate: MutableState<JsonObject?>,
    lazyColumn: LazyListScope,
) {
    // Rows are keyed by their "id" text, so ids must be unique within the list because LazyColumn
    // rejects duplicate keys. Tapping a row stores that exact JsonObject as the selected user.
    lazyColumn.items(usersRows(rowsDelegate), key = { it.userText("id") }) { row ->
        UserRow(row) { setUsersSelected(selectedDelegate, row) }
    }
}

private fun detailSection(sectionDelegate: MutableState<String>) = sectionDelegate.value

private fun setDetailSection(sectionDelegate: MutableState<String>, section: String) {
    sectionDelegate.value = section
}

private fun detailOffset(offsetDelegate: MutableState<Long>) = offsetDelegate.value

private fun setDetailOffset(offsetDelegate: MutableState<Long>, offset: Long) {
    offsetDelegate.value = offset
}

private fun detailRows(rowsDelegate: MutableState<List<JsonObject>>) = rowsDelegate.value

private fun setDetailRows(rowsDelegate: MutableState<List<JsonObject>>, rows: List<JsonObject>) {
    rowsDelegate.value = rows
}

private fun detailTotal(totalDelegate: MutableState<Long>) = totalDelegate.value

private fun setDetailTotal(totalDelegate: MutableState<Long>, total: Long) {
    totalDelegate.value = total
}

private fun detailBusy(busyDelegate: MutableState<Boolean>) = busyDelegate.value

private fun setDetailBusy(busyDelegate: MutableState<Boolean>, busy: Boolean) {
    busyDelegate.value = busy
}

private fun detailError(errorDelegate: MutableState<String?>) = errorDelegate.value

private fun setDetailError(errorDelegate: MutableState<String?>, error: String?) {
    errorDelegate.value = error
}

private fun detailRefresh(refreshDelegate: MutableIntState) = refreshDelegate.intValue

private fun setDetailRefresh(refreshDelegate: MutableIntState, refresh: Int) {
    refreshDelegate.intValue = refresh
}

@Composable
private fun appFilterLabel(label: String) {
    Text(label)
}

@Composable
private fun activityFilterLabel(label: String) {
    Text(label)
}

@Composable
private fun detailTabs(
    tabs: List<Pair<String, String>>,
    sectionDelegate: MutableState<String>,
    offsetDelegate: MutableState<Long>,
) {
    // A tab shows as selected when the current section equals its id. Its click sets the section
    // and resets the detail offset to 0 in one handler, so the new section never opens at the
    // previous section's offset.
    tabs.forEach { (id, label) ->
        Tab(selected = detailSection(sectionDelegate) == id, onClick = { setDetailSection(sectionDelegate, id); setDetailOffset(offsetDelegate, 0) },
            text = { Text(label) })
    }
}

private fun detailItems(
    rowsDelegate: MutableState<List<JsonObject>>,
    api: SelbemexClient,
    sectionDelegate: MutableState<String>,
    refreshDelegate: MutableIntState,
    lazyColumn: LazyListScope,
) {
    // Detail rows have no key, so they are tracked by position. When a row's callback fires, the
    // refresh counter goes up by one, for example from 3 to 4, which counts as a change for
    // anything reading it.
    lazyColumn.items(detailRows(rowsDelegate)) { row ->
        DetailRow(row, api, detailSection(sectionDelegate)) { setDetailRefresh(refreshDelegate, detailRefresh(refreshDelegate) + 1) }
    }
}

private fun rideExpanded(expandedDelegate: MutableState<Boolean>) = expandedDelegate.value

private fun setRideExpanded(expandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    expandedDelegate.value = expanded
}

@Composable
private fun RowScope.rideToggleLabel(expandedDelegate: MutableState<Boolean>) {
    // The label follows the expanded flag. It offers to hide the detail when the flag is true and
    // to show detail and history when it is false.
    Text(if (rideExpanded(expandedDelegate)) "Ocultar detalle" else "Ver detalle e historial")
}
