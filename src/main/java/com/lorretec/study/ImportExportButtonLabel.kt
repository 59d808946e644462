/*
 * Renders the import/export button label: one semibold body-style text in the palette's ink
 * colour, laid out inside a row.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ImportExportButtonLabel(
    palette: LorretecSemanticColors,
) {
    Text("导入 / 导出 APKG", color = palette.ink, style = HomeDesign.body, fontWeight = FontWeight.SemiBold)
}
