/*
 * Builds the body of the file transfer card: an optional progress bar, a status line, and a button
 * that opens the import and export tools by setting the tools flag passed in by
 * HomeScreenTransferItem.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenTransferContent(
    state: LibraryUiState,
    palette: LorretecSemanticColors,
    toolsState: MutableState<Boolean>
): @Composable () -> Unit {
        return {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The bar has no progress value, so it is indeterminate, and it appears only while
                // transferBusy is true.
                if (state.transferBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // When transferMessage is null, a generic processing-file text is shown instead.
                Text(state.transferMessage ?: "正在处理文件", color = palette.muted, style = HomeDesign.body)
                TextButton(
                    onClick = { toolsState.value = true },
                    content = {
                        Text("打开导入导出")
                    }
                )
            }
        }
    }
