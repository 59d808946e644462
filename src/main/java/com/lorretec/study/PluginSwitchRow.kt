/*
 * Renders one plugin setting row and keeps its on/off value both persisted and in memory. A switch
 * change first writes the boolean under key to SharedPreferences. It then sets the one
 * MutableState that key selects. The switch shows the checked parameter rather than reading a
 * state itself, so the row flips only when the caller recomposes it with a new checked value.
 */
package com.lorretec.study

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PluginSwitchRow(
    palette: LorretecSemanticColors,
    ankiRef: String,
    desc: String,
    checked: Boolean,
    statusHint: String,
    title: String,
    pluginPrefs: SharedPreferences,
    key: String,
    quickEditEnabled: MutableState<Boolean>,
    richClozeTableEnabled: MutableState<Boolean>,
    frozenFieldsEnabled: MutableState<Boolean>,
    batchImportEnabled: MutableState<Boolean>
) {
    Column(
        Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the switch does not need, which pins the
            // switch to the right edge.
            Text(title, modifier = Modifier.weight(1f), color = palette.ink, style = HomeDesign.bookTitle)
            // Keyed only on the preferences object and key. apply() updates the in-memory
            // preferences at once and writes to disk in the background. Example: key
            // "frozenFields" with value true stores frozenFields=true and sets frozenFieldsEnabled
            // to true, leaving the other three states untouched.
            val onCheckedChange = remember(pluginPrefs, key) {
                { value: Boolean ->
                    pluginPrefs.edit().putBoolean(key, value).apply()
                    // Any key other than the three known ones maps to batch import
                    when (key) {
                        "quickEdit" -> setQuickEditEnabled(quickEditEnabled, value)
                        "richClozeTable" -> setRichClozeTableEnabled(richClozeTableEnabled, value)
                        "frozenFields" -> setFrozenFieldsEnabled(frozenFieldsEnabled, value)
                        else -> setBatchImportEnabled(batchImportEnabled, value)
                    }
                }
            }
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
        Text(ankiRef, color = palette.cobalt, style = HomeDesign.caption, fontWeight = FontWeight.SemiBold)
        Text(desc, color = palette.muted, style = HomeDesign.body)
        // The status line turns emerald while the switch is on and stays muted while it is off.
        Text(statusHint, color = if (checked) palette.emerald else palette.muted, style = HomeDesign.caption, fontWeight = FontWeight.SemiBold)
    }
}

private fun setQuickEditEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRichClozeTableEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFrozenFieldsEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setBatchImportEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
