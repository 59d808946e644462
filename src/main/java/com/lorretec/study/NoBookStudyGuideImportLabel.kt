/*
 * Draws, inside a row, the label "import local APKG deck" in the palette's ink colour and
 * book-title style.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NoBookStudyGuideImportLabel(palette: LorretecSemanticColors) {
    Text("导入本地 APKG 牌组", color = palette.ink, style = HomeDesign.bookTitle)
}
