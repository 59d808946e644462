/*
 * Holds one onboarding language option: identifiers, display labels, and badge background and
 * foreground colours.
 */
package com.lorretec.study

import androidx.compose.ui.graphics.Color

data class OnboardingLanguageSpec(
    val id: String,
    val code: String,
    val name: String,
    val nativeLabel: String,
    val badgeLabel: String,
    val tagline: String,
    val badgeBg: Color,
    val badgeFg: Color
)
