/*
 * Sets up Material 3 theming and card styles for the study screens. The theme wrapper remaps the
 * enclosing Material colour scheme, shapes and typography with palette colours, rounded corners
 * and the HomeDesign type scale. The cards and progress bar read their colours from
 * LorretecPalette.current, so they follow whatever palette the surrounding composition provides.
 */
package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only title, micro and meta are defined here; every other token comes from HomeDesign.
 */
internal object CoreDesign {
    val gutter = HomeDesign.gutter
    val title = TextStyle(
        fontSize = 24.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.ExtraBold
    )
    val section = HomeDesign.sectionTitle
    val body = HomeDesign.body
    val caption = HomeDesign.caption
    val micro = TextStyle(fontSize = 10.sp, lineHeight = 14.sp)
    val meta = TextStyle(fontSize = 11.sp, lineHeight = 16.sp)
}

/** Applies the Lorretec palette, shapes and type scale when [themed]; otherwise shows [content] unchanged. */
@Composable
fun CorePageTheme(themed: Boolean, content: @Composable () -> Unit) {
    // Unthemed callers keep the enclosing theme, and no composition locals are changed.
    if (!themed) {
        content()
        return
    }
    // Starting from the enclosing scheme keeps primary and every slot not overridden below at its
    // inherited value.
    val base = MaterialTheme.colorScheme
    val palette = LorretecPalette.current
    // surfaceContainerHigh and surfaceContainerLowest both map to surfaceSubtle, so components
    // using either container level render the same tint.
    val colors = base.copy(
        secondary = palette.emerald,
        background = palette.canvas,
        onBackground = palette.ink,
        surface = palette.surface,
        onSurface = palette.ink,
        onSurfaceVariant = palette.muted,
        outlineVariant = palette.line,
        surfaceContainerHigh = palette.surfaceSubtle,
        surfaceContainerLowest = palette.surfaceSubtle,
    )
    // Shapes and typography also copy the enclosing values, so unlisted slots such as extraSmall
    // or the display styles stay inherited. Several type slots differ only in weight: titleSmall
    // and labelLarge are body at Medium and SemiBold, labelMedium is caption at Medium, and
    // bodyLarge is bookTitle at Normal.
    MaterialTheme(
        colorScheme = colors,
        shapes = MaterialTheme.shapes.copy(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(20.dp),
        ),
        typography = MaterialTheme.typography.copy(
            headlineLarge = CoreDesign.title,
            headlineMedium = HomeDesign.number,
            headlineSmall = HomeDesign.featureTitle,
            titleLarge = HomeDesign.sectionTitle,
            titleMedium = HomeDesign.bookTitle,
            titleSmall = HomeDesign.body.copy(fontWeight = FontWeight.Medium),
            bodyLarge = HomeDesign.bookTitle.copy(fontWeight = FontWeight.Normal),
            bodyMedium = HomeDesign.body,
            bodySmall = HomeDesign.caption,
            labelLarge = HomeDesign.body.copy(fontWeight = FontWeight.SemiBold),
            labelMedium = HomeDesign.caption.copy(fontWeight = FontWeight.Medium),
            labelSmall = HomeDesign.caption,
        ),
        content = content,
    )
}

/**
 * Full-width card whose 1dp line-coloured border uses the same 18dp rounded shape as the surface,
 * so the outline follows the corners; content stacks vertically with 6dp padding above and below.
 */
@Composable
fun CoreSettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    val palette = LorretecPalette.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp),
        color = palette.surface,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 6.dp),
            content = content,
        )
    }
}

/**
 * Coral card with a fixed heading, the given message and a retry button; retry is invoked on each
 * click only while enabled is true.
 */
@Composable
fun CoreError(message: String, enabled: Boolean = true, retry: () -> Unit) {
    val palette = LorretecPalette.current
    // Padding comes before border, so the 8dp vertical gap sits outside the 35%-alpha coral
    // outline.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .border(1.dp, palette.coral.copy(alpha = 0.35f), RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = palette.coralContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "暂时未能更新",
                color = palette.onCoralContainer,
                style = HomeDesign.bookTitle,
            )
            // The message is drawn at 85% alpha, slightly dimmer than the heading above it.
            Text(
                message,
                color = palette.onCoralContainer.copy(alpha = 0.85f),
                style = HomeDesign.body,
            )
            // White on coral regardless of the Material scheme, at least 46dp tall.
            Button(
                onClick = retry,
                enabled = enabled,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.coral,
                    contentColor = Color.White,
                ),
                modifier = Modifier.heightIn(min = 46.dp),
            ) {
                Text("重试")
            }
        }
    }
}

/**
 * Passes progress through unclamped, with a fixed 5dp thickness.
 */
@Composable
fun CoreProgress(progress: Float, modifier: Modifier = Modifier) {
    LorretecAnimatedProgress(progress, modifier, 5.dp)
}
