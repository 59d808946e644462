/*
 * The card reads only state.loading and state.error and holds no activity data of its own. Once
 * loading ends it always shows a status message and a retry button. Retrying goes through
 * vm.reload(), so this composable never fetches anything itself.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Learning activity group of the account screen: header with a stats link, then loading or retry state. */
@Composable
internal fun ColumnScope.AccountScreenLearningContent(
    state: LibraryUiState,
    palette: LorretecSemanticColors,
    vm: LibraryViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(18.dp)) {
        // SpaceBetween pushes the title to the left edge and the stats link to the right edge.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("学习活动", color = palette.ink, style = HomeDesign.sectionTitle)
            TextButton(onClick = { vm.navigate(Destination.STATS) }) { Text("查看全部") }
        }
        // While loading, only the progress bar shows, so the retry button cannot be pressed
        // mid-load.
        if (state.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // A non-null error picks the failure text; otherwise, for example with loading false
            // and error null, the no-data text shows.
            Text(
                if (state.error != null) "学习活动暂时未能加载，请点击重试。" else "暂时还没有读取到学习活动数据。",
                color = palette.muted,
                style = HomeDesign.caption,
            )
            // The retry button appears for both messages, not only after an error.
            OutlinedButton(onClick = { vm.reload() }, shape = RoundedCornerShape(12.dp)) { Text("重试同步") }
        }
    }
}
