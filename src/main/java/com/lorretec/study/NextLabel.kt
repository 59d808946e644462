/*
 * Picks the label for the next-card action, which changes once the last card is reached.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.NextLabel(hasNext: Boolean) {
    // A false hasNext shows the end-of-deck notice instead of the arrow prompt.
    val text = if (hasNext) "下一张 →" else "已到最后一张"
    Text(text, fontWeight = FontWeight.Bold, style = HomeDesign.bookTitle) }
