/*
 * Renders the update card for an AppRelease: a heading that compares the release code with the
 * running build's version code, optional release notes, and then either a website hint or an
 * update button. The button launches a coroutine on the caller's scope that either opens the
 * install-permission screen or downloads the release and starts the install intent. Progress and
 * results flow back through the two caller-owned MutableState values: downloadingUpdate disables
 * the button while work runs, and updateMessage holds the text shown beneath it.
 */
package com.lorretec.study

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.IOException

@Composable
internal fun UpdateSectionContent(
    release: AppRelease,
    palette: LorretecSemanticColors,
    context: Context,
    state: LibraryUiState,
    scope: CoroutineScope,
    downloadingUpdate: MutableState<Boolean>,
    updateMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            if (release.code > BuildConfig.VERSION_CODE) "发现新版本：${release.name}" else "当前没有更高版本的安装包",
            color = palette.ink,
            fontWeight = FontWeight.Bold
        )
        if (release.notes.isNotBlank()) {
            Text(
                release.notes,
                color = palette.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (release.code > BuildConfig.VERSION_CODE) {
            // Falls back to the website hint when the release cannot be installed here, or when
            // the app runs under a package name that differs from the build's application id.
            if (!release.canInstall() || context.packageName != BuildConfig.APPLICATION_ID) {
                Text("请到拾忆官网下载对应版本。")
            } else {
                ProductOutlineButton(
                    onClick = {
                        scope.launch {
                            downloadingUpdate.value = true
                            // Clears the previous result so a retry does not show stale text while
                            // the new attempt runs.
                            updateMessage.value = null
                            try {
                                // Without install permission nothing is downloaded, so the user
                                // must come back and tap again, as the message says.
                                if (!context.packageManager.canRequestPackageInstalls()) {
                                    context.startActivity(AppUpdateInstaller.permissionIntent(context))
                                    updateMessage.value = "允许拾忆安装更新后，返回这里再点一次「立即更新」。"
                                } else {
                                    val file = AppUpdateInstaller.download(context, release)
                                    context.startActivity(
                                        AppUpdateInstaller.installIntent(context, file)
                                    )
                                }
                            } catch (failure: CancellationException) {
                                // Rethrown so that cancelling the scope is not caught by the
                                // generic Exception branch and reported as a failure.
                                throw failure
                            } catch (failure: IOException) {
                                updateMessage.value = failure.message ?: "下载失败，请重试。"
                            } catch (failure: Exception) {
                                updateMessage.value = "无法打开更新，请在拾忆官网下载安装包。"
                            } finally {
                                // Runs on every path, including cancellation, so the button is
                                // always re-enabled.
                                downloadingUpdate.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !downloadingUpdate.value && !state.loading
                ) {
                    Text(if (downloadingUpdate.value) "正在下载并校验…" else "立即更新")
                }
            }
            // Sits outside the install branch, so a stored message still shows under the website
            // hint.
            updateMessage.value?.let {
                Text(
                    it,
                    color = palette.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
