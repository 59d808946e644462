/*
 * Renders a one-based field number label, so index 0 shows "字段 #1", in small bold text for a
 * cobalt container.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun FieldIndexLabel(i: Int, palette: LorretecSemanticColors) { Text("字段 #${i + 1}", modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = palette.onCobaltContainer, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
