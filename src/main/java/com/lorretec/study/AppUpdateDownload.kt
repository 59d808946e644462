/*
 * Runs a one-shot app update and reports it through three Compose state holders: a downloading
 * flag, a percent counter and an optional message. Without install permission it only opens the
 * permission screen. Otherwise it downloads the release and launches the installer.
 */
package com.lorretec.study

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException

/** Download the release APK and open the installer, asking for install permission first if needed. */
suspend fun downloadAndInstallUpdate(
    context: Context,
    pendingRelease: AppRelease,
    autoDownloading: MutableState<Boolean>,
    autoDownloadPercent: MutableIntState,
    autoUpdateMessage: MutableState<String?>
) {
    autoDownloading.value = true
    autoDownloadPercent.intValue = 0
    autoUpdateMessage.value = null
    try {
        // Without this permission the installer would be refused, so the flow stops after opening
        // settings and leaves a retry hint.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(AppUpdateInstaller.permissionIntent(context))
            autoUpdateMessage.value =
                "请允许拾忆安装更新，返回后再点一次「立即更新」。"
            return
        }
        val file = AppUpdateInstaller.download(
            context,
            pendingRelease,
        ) { percent -> autoDownloadPercent.intValue = percent }
        context.startActivity(AppUpdateInstaller.installIntent(context, file))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: IOException) {
        autoUpdateMessage.value = cause.message ?: "下载失败，请稍后重试。"
    } catch (failure: Exception) {
        autoUpdateMessage.value = "无法拉起更新，可在「设置 → 检查更新」中重试。"
    } finally {
        // Runs on every exit, including the early permission return.
        autoDownloading.value = false
    }
}
