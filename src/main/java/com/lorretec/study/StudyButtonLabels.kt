/*
 * Two RowScope composables fill a button's content slot, one with a plain text label and one with
 * a styled text label followed by an arrow icon.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button labels of the study screen.

@Composable
internal fun RowScope.RetrySaveLabel() {
    Text("重试保存")
}

@Composable
internal fun RowScope.ChallengeLinkLabel() {
    Text("去单元挑战巩固记忆", style = HomeDesign.bookTitle)
    // A 6 dp gap keeps the arrow apart from the text.
    Spacer(Modifier.width(6.dp))
    // With a null content description, accessibility services skip the icon and read only the
    // text; the auto-mirrored arrow flips in right-to-left layouts.
    Icon(
      Icons.AutoMirrored.Filled.ArrowForward,
      null,
      modifier = Modifier.size(18.dp)
    )
}
