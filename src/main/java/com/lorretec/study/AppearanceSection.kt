/*
 * Renders the appearance settings card: a header with a pill badge, a framed list of theme
 * choices, and switches for card images and interface motion. Every control is passed
 * !state.loading, and each change sends model.preferences a copy of the given snapshot with one
 * field replaced, so the view model always receives a whole preferences object.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Settings card for the theme, card images and motion. Every control reads the preferences snapshot
 * passed in.
 *
 * The ColumnScope receiver means this can only be invoked from inside a column.
 */
@Composable
internal fun ColumnScope.AppearanceSection(
    colors: LorretecSemanticColors,
    preferences: NativePreferences,
    state: LibraryUiState,
    model: LibraryViewModel,
    feedback: HapticFeedback,
) {
        // Inner padding of 18.dp, with 12.dp gaps between the header, theme panel, divider,
        // switches and note.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("外观与视觉动效", style = HomeDesign.sectionTitle, color = colors.ink)
            // A 999.dp corner radius is far more than half the badge height, so the corners clamp
            // and the badge draws as a pill at any text length.
            Surface(color = colors.cobaltContainer, shape = RoundedCornerShape(999.dp)) {
                Text("影响媒体与动效", Modifier.padding(horizontal = 9.dp, vertical = 5.dp), style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold), color = colors.onCobaltContainer)
            }
        }
        Surface(Modifier.fillMaxWidth(), color = colors.surfaceSubtle, shape = RoundedCornerShape(14.dp)) {
            AppearanceOptions(preferences, state, colors, feedback, model)
        }
        HorizontalDivider(color = colors.line)
        // Shows preferences.images as the current state; the lambda stores the new checked value
        // in the images field of a copied snapshot.
        ProductSwitchRow(
            "显示普通词卡配图",
            preferences.images,
            !state.loading,
        ) { checked ->
            model.preferences(preferences.copy(images = checked))
        }
        // Note under the image switch: turning it off stops ordinary image requests, but images
        // that the Anki templates and occlusion cards need are kept.
        Text(
            "关闭后不请求普通配图。原 Anki 模板及遮挡题的必要图片会保留。",
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        ProductSwitchRow(
            "界面动效",
            preferences.motion,
            !state.loading,
        ) { model.preferences(preferences.copy(motion = it)) }
    }
}

/** The theme choice: follow the system, light or dark. */
@Composable
private fun AppearanceOptions(
    preferences: NativePreferences,
    state: LibraryUiState,
    colors: LorretecSemanticColors,
    feedback: HapticFeedback,
    model: LibraryViewModel,
) {
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("主题", Modifier.padding(horizontal = 6.dp), color = colors.muted, style = MaterialTheme.typography.labelMedium)
        // The first string of each pair is the value stored in theme, and the second is its label.
        // A row is selected only when preferences.theme equals its value exactly, so any other
        // theme string leaves no row selected.
        listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色").forEach { (value, label) ->
            ProductChoiceRow(label, preferences.theme == value, !state.loading) {
                // copy keeps every other field of the snapshot as it was.
                model.preferences(preferences.copy(theme = value))
            }
        }
    }
}
