/*
 * Renders one lazy-list entry as a full-width clickable card, and clicking it selects that entry's
 * row in shared state. The row is looked up by index, and its click action is remembered per row
 * instance.
 */
package com.selbemex.backoffice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject

private class UsersAdminItem(
    private val items: List<JsonObject>,
    private val selectedState: MutableState<JsonObject?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val row = items[index]
        // Click handler is kept across recompositions as long as the row is the same instance.
        val onClick = remember(row) { SelectRowAction(row, selectedState) }
        // A new content object is created on every composition; it is not remembered.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            content = UserRowContent(row, selectedState),
        )
    }
}
