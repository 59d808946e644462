/*
 * Builds a settings card for media cache cleanup, the installed version, an external lookup link
 * and release checking. The cache button only raises the caller-owned clearOpen flag, so
 * confirming and clearing the cache happen outside this function. Release checking goes through
 * viewModel.checkRelease. When state.release becomes non-null, UpdateSectionContent renders it
 * using download and message state remembered here. Both action buttons are disabled while
 * state.loading is true.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders the storage and release section. clearOpen is owned by the caller; this section only ever
 * sets it to true.
 */
@Composable
internal fun PreferenceStorageSection(
    colors: LorretecSemanticColors,
    cacheMb: String,
    state: LibraryUiState,
    viewModel: LibraryViewModel,
    clearOpen: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("存储与版本检查", color = colors.ink, style = HomeDesign.sectionTitle)
        Text("可清理媒体缓存：$cacheMb MB", color = colors.ink, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        // Tapping only sets clearOpen to true and deletes nothing here, so the caller must watch
        // that flag to show the confirmation and do the work.
        ProductOutlineButton(
            onClick = { clearOpen.value = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.loading,
            content = { Text("清理缓存") }
        )
        Text("不会清除账号、待上传回答、学习记录或单独下载的离线资料。", color = colors.muted, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider(color = colors.line)
        Text("当前安装：1.1.7", color = colors.ink, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        val uriHandler = LocalUriHandler.current
        // The remembered flag survives recomposition; a failed open sets it to true, and a later
        // successful tap sets it back to false, hiding the fallback hint.
        var openFailed by remember { mutableStateOf(false) }
        TextButton(onClick = {
            // Remember whether the link could not be opened so a fallback hint is shown
            openFailed = runCatching { uriHandler.openUri("https://beian.miit.gov.cn/") }.isFailure
        }) {
            Text("工信部 ICP 备案查询")
        }
        if (openFailed) Text("无法打开查询入口，请在浏览器访问 beian.miit.gov.cn。")
        // The result is not returned to this call; it arrives later through state.release, which
        // drives the block below.
        ProductOutlineButton(onClick = viewModel::checkRelease, modifier = Modifier.fillMaxWidth(), enabled = !state.loading) { Text("检查版本") }

        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // downloading and releaseMessage are passed on as MutableState so UpdateSectionContent can
        // write them. Because they are remembered here, they survive recomposition but reset if
        // this section leaves composition.
        val downloading = remember { mutableStateOf(false) }
        val releaseMessage = remember { mutableStateOf<String?>(null) }
        val release = state.release
        // Nothing about an update is drawn until the state holds a release.
        if (release != null) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = colors.surfaceSubtle, border = BorderStroke(1.dp, colors.line)) {
                UpdateSectionContent(release, colors, context, state, scope, downloading, releaseMessage)
            }
        }
    }
}
