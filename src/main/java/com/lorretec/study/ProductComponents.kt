/*
 * Reusable Compose pieces for product screens, each coloured from LorretecPalette.current at
 * composition time. The row components are stateless: the caller passes the current selected or
 * checked value and gets a callback. The whole row carries the selectable or toggleable modifier
 * with its accessibility role, so it is the single touch and focus target. Each row plays a haptic
 * tick before calling the callback, and the inner control only draws the state. The only
 * remembered state is the outline button's interaction source, which feeds both the button and its
 * press-scale modifier.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Title with an optional subtitle below it, stacked with a 6.dp gap.
 */
@Composable
fun ProductHeading(title: String, subtitle: String? = null) {
    val palette = LorretecPalette.current
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = palette.ink,
            style = CoreDesign.title,
            modifier = Modifier.semantics { heading() }
        )

        // A null subtitle emits only the title, so no gap appears below it.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = palette.muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Full-width rounded banner that uses the cobalt colour set by default or the coral set when coral
 * is true.
 */
@Composable
fun ProductNotice(message: String, coral: Boolean = false) {
    val palette = LorretecPalette.current
    val background = if (coral) palette.coralContainer else palette.cobaltContainer
    val content = if (coral) palette.onCoralContainer else palette.onCobaltContainer
    // The coral border uses 0.35 alpha and the cobalt border 0.28, so each outline stays a faint
    // tint of its accent.
    val border = if (coral) palette.coral.copy(alpha = 0.35f) else palette.cobalt.copy(alpha = 0.28f)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = background,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, border)
    ) {
        Text(
            text = message,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = content,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Radio-style row in which selection only changes when the caller passes a new selected value
 * after onSelect.
 */
@Composable
fun ProductChoiceRow(
    title: String,
    selected: Boolean,
    enabled: Boolean = true,
    onSelect: () -> Unit
) {
    val palette = LorretecPalette.current
    val haptic = LocalHapticFeedback.current
    val shape = RoundedCornerShape(14.dp)
    // The selected state drives the background, the border colour and the border width, which is
    // 1.5.dp when selected and 1.dp otherwise.
    val background = if (selected) palette.cobaltContainer else palette.surface
    val border = if (selected) palette.cobalt else palette.line

    // Modifier order matters here. Clip runs before background so the fill is rounded, and the
    // border reuses the same shape. Selectable comes before padding, so the padded area is
    // tappable and the ripple is clipped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape)
            .background(background)
            .border(if (selected) 1.5.dp else 1.dp, border, shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onSelect()
                }
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onClick makes the radio button display-only, so taps reach the row's selectable
        // and the callback never fires twice.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            colors = RadioButtonDefaults.colors(
                selectedColor = palette.cobalt,
                unselectedColor = palette.muted
            )
        )
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = when {
                // Disabled wins over selected, so a disabled selected row shows muted text.
                !enabled -> palette.muted
                selected -> palette.onCobaltContainer
                else -> palette.ink
            },
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/**
 * Switch row in which the entire row toggles and the switch only reflects the checked value.
 */
@Composable
fun ProductSwitchRow(
    title: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    val palette = LorretecPalette.current
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(14.dp))
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = { value ->
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onChange(value)
                }
            )
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = if (enabled) palette.ink else palette.muted,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold
        )
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = palette.cobalt,
                uncheckedThumbColor = palette.muted,
                uncheckedTrackColor = palette.surfaceSubtle,
                uncheckedBorderColor = palette.line
            )
        )
    }
}

/**
 * Outlined button with palette colours, a minimum height of LorretecSpace.control and a
 * press-scale effect.
 */
@Composable
fun ProductOutlineButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    val palette = LorretecPalette.current
    // Remembered so the same source survives recomposition. The button and lorretecPressScale then
    // observe identical press events.
    val interactionSource = remember { MutableInteractionSource() }
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = LorretecSpace.control)
            .lorretecPressScale(interactionSource, enabled, 0.975f),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = palette.ink,
            disabledContentColor = palette.muted.copy(alpha = 0.5f)
        ),
        border = BorderStroke(1.dp, if (enabled) palette.line else palette.line.copy(alpha = 0.5f)),
        interactionSource = interactionSource,
        content = content
    )
}

/**
 * Checkbox version of the switch row, with the same toggle flow and a 12.dp corner radius.
 */
@Composable
fun ProductCheckboxRow(
    title: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit
) {
    val palette = LorretecPalette.current
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { value ->
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onChange(value)
                }
            )
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox is display-only. The row's toggleable with the Checkbox role handles taps
        // and accessibility.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = palette.cobalt,
                uncheckedColor = palette.muted
            )
        )
        // Disabled rows show muted text and enabled rows use ink, and the text takes the remaining
        // width beside the checkbox.
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = if (enabled) palette.ink else palette.muted,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium
        )
    }
}
