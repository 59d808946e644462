/*
 * Bundles role-named Compose colours, flagged dark or not, for backgrounds, text, dividers, a hero
 * banner and four accent hues.
 */
package com.lorretec.study

import androidx.compose.ui.graphics.Color

/**
 * Each accent hue is a triple: base colour, container fill, and the colour for content drawn on
 * that container.
 */
data class LorretecSemanticColors(
    val isDark: Boolean,
    val canvas: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val surfaceSubtle: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val heroStart: Color,
    val heroEnd: Color,
    val heroOnSurface: Color,
    val heroMuted: Color,
    val heroChipBg: Color,
    val heroChipBorder: Color,
    val cobalt: Color,
    val cobaltContainer: Color,
    val onCobaltContainer: Color,
    val emerald: Color,
    val emeraldContainer: Color,
    val onEmeraldContainer: Color,
    val amber: Color,
    val amberContainer: Color,
    val onAmberContainer: Color,
    val coral: Color,
    val coralContainer: Color,
    val onCoralContainer: Color,
)
