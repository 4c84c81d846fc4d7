/*
 * Draws the server search field, a sideways-scrolling row of filter chips, and a placeholder with
 * a reset button for when nothing matches. The composables hold no filter state of their own. The
 * query, the two optional flags and the selected protocols come in as parameters, and each edit or
 * tap goes back out through a callback, so the caller does the filtering and decides what reset
 * clears. FilterToggle is the chip used for favorites, alive and each protocol.
 */
package com.nx.most.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Поиск по серверам: строка запроса и чипы фильтров. Чип «Избранные» или «Отвечают» скрыт, когда
 * его значение null; чипы протоколов — из [protocolLabels].
 */
@Composable
fun SearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    onlyFavorites: Boolean?,
    onToggleFavorites: () -> Unit,
    onlyAlive: Boolean?,
    onToggleAlive: () -> Unit,
    protocolLabels: List<String>,
    protocols: Set<String>,
    onToggleProtocol: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        // The field is controlled: it shows only `query`. Typed text appears only once the caller
        // passes the new value back through `onQueryChange`.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Название, адрес, протокол") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = {
                // Крестик очищает только запрос, чипы остаются.
                if (query.isNotEmpty()) IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Rounded.Close, "Очистить") }
            },
            singleLine = true,
            shape = CircleShape,
        )
        // The horizontal scroll lets a long protocol list run past the screen edge instead of
        // squeezing the chips.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null flag skips the chip entirely, while false still shows it unselected. For
            // example, `onlyAlive = null` leaves only the favorites chip and the protocol chips.
            onlyFavorites?.let { FilterToggle("Избранные", it, onToggleFavorites) }
            onlyAlive?.let { FilterToggle("Отвечают", it, onToggleAlive) }
            // Selection is an exact string match of the label against `protocols`, so "VLESS" in
            // the labels and "vless" in the set shows as unselected.
            protocolLabels.forEach { p -> FilterToggle(p, p in protocols) { onToggleProtocol(p) } }
        }
    }
}

/**
 * The check icon is present only when selected, so a chip gets wider when it is switched on.
 */
@Composable
private fun FilterToggle(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        leadingIcon = if (selected) {
            { Icon(Icons.Rounded.Check, null, Modifier.size(FilterChipDefaults.IconSize)) }
        } else null,
    )
}

// Поиск ничего не нашёл: подсказка и сброс фильтров.
@Composable
fun NoResults(onReset: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Rounded.SearchOff, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Ничего не найдено", style = MaterialTheme.typography.titleMedium)
        // The button only calls `onReset`; which filters and whether the query are cleared is the
        // caller's choice.
        TextButton(onClick = onReset) { Text("Сбросить фильтры") }
    }
}
