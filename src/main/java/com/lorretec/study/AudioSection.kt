/*
 * Renders the audio preloading card: a title, a note on what gets preloaded, and one choice row
 * for each network mode. The selected row is the one whose value equals preferences.audio, and all
 * rows are passed !state.loading. Picking a row sends model.preferences a copy of the snapshot
 * with only audio changed.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AudioSection(
    colors: LorretecSemanticColors,
    preferences: NativePreferences,
    state: LibraryUiState,
    model: LibraryViewModel,
) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("音频预加载", style = HomeDesign.sectionTitle, color = colors.ink)
        Text(
            "只预加载当前卡片的一段正面原录音（不超过2MB），不会自动播放；手动播放始终可用。",
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )
        // The first string of each pair is the value stored in audio, so any value other than off,
        // wifi or all leaves no row selected.
        listOf("off" to "关闭", "wifi" to "仅Wi-Fi", "all" to "所有网络").forEach { (value, label) ->
            ProductChoiceRow(
                label,
                preferences.audio == value,
                !state.loading,
            ) { model.preferences(preferences.copy(audio = value)) }
        }
    }
}
