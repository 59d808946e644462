/*
 * Downloads an update APK over HTTPS into a cache folder, checking its size and SHA-256 against
 * the release while it streams. It then checks that the archive's package name, version code and
 * signers match the running app before giving it a versioned name. The returned file goes to
 * installIntent, which hands it to the system installer through a FileProvider. permissionIntent
 * opens the settings screen where the user lets this app install packages. download must run in a
 * coroutine, does its IO on Dispatchers.IO, and reports whole percentages through onProgress.
 */
package com.lorretec.study

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object AppUpdateInstaller {
    /**
     * The package: URI points the settings screen at this app.
     */
    fun permissionIntent(context: Context) = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    )

    suspend fun download(
        context: Context,
        release: AppRelease,
        onProgress: (Int) -> Unit = {},
    ): File = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException unless canInstall passes and the release code is above
        // the running build's, so equal or older versions are never fetched.
        require(release.canInstall() && release.code > BuildConfig.VERSION_CODE)
        val directory = File(context.cacheDir, "updates").apply {
            if (!isDirectory && !mkdirs()) throw IOException("无法创建更新缓存")
        }
        val temporary = File.createTempFile("download-", ".apk", directory)
        var connection: HttpsURLConnection? = null
        try {
            val address = requireNotNull(release.url)
            connection = (URL(address).openConnection() as HttpsURLConnection).apply {
                // With redirects not followed, a redirect answer is not 200 and ends in the
                // IOException below.
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 20_000
                // Identity encoding keeps the bytes read equal to the APK itself, so the size and
                // hash checks apply to the stored file.
                setRequestProperty("Accept-Encoding", "identity")
            }
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException("安装包暂时无法下载")
            val expectedSize = release.sizeBytes
            val length = connection.contentLengthLong
            // contentLengthLong is -1 when no length is sent; then only the count in the loop
            // guards the size.
            if (length >= 0L && length != expectedSize) throw IOException("安装包已更新，请重新检查版本")
            val digest = MessageDigest.getInstance("SHA-256")
            var recorded = 0L
            var lastPercent = -1
            onProgress(0)
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        // Cancellation is checked before each read, so a cancelled job stops
                        // between chunks and the finally block removes the partial file.
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        recorded += count
                        if (recorded > expectedSize) throw IOException("安装包大小异常")
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                        if (expectedSize > 0) {
                            // Example: 500,000 of 2,000,000 bytes gives 25; the callback fires
                            // only when this whole number changes.
                            val percent = (recorded * 100 / expectedSize).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // recorded must equal the declared size exactly, which also catches a short body; the
            // hex digest is compared ignoring case.
            if (recorded != expectedSize || !actual.equals(release.sha256, true)) throw IOException("安装包校验未通过，请重新检查版本")
            verifyIdentity(context, temporary, release.code)
            coroutineContext.ensureActive()
            val destination = File(directory, "lorretec-${release.code}.apk")
            if (destination.exists()) destination.delete()
            if (!temporary.renameTo(destination)) throw IOException("无法保存已校验的安装包")
            // Earlier lorretec-*.apk packages are deleted so only this one stays; "download-" temp
            // files are not matched.
            directory.listFiles()?.filter { it != destination && it.name.startsWith("lorretec-") && it.extension == "apk" }?.forEach(File::delete)
            destination
        } finally {
            connection?.disconnect()
            // After a successful rename the temp path no longer exists; on any failure this
            // removes the unverified download.
            temporary.delete()
        }
    }


    /**
     * Throws IOException unless the archive parses, its package name and version code match, and
     * its signer set equals the installed app's non-empty set.
     */
    private fun verifyIdentity(context: Context, apk: File, version: Int) {
        val packageManager = context.packageManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            val candidate = packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val installed = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            if (!(candidate != null && candidate.packageName == context.packageName && candidate.versionCode == version && installed.isNotEmpty() && candidate.signatures?.toSet() == installed)) {
                throw IOException("安装包与当前应用的签名或版本不一致")
            }
        } else {
            // From P on, apkContentsSigners are compared as char strings; earlier versions compare
            // the legacy signatures.
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            @Suppress("DEPRECATION")
            val candidate = packageManager.getPackageArchiveInfo(apk.path, flags)
            @Suppress("DEPRECATION")
            val installed = packageManager.getPackageInfo(context.packageName, flags).signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
            val scheme = candidate?.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
            if (!(candidate != null && candidate.packageName == context.packageName && candidate.longVersionCode == version.toLong() && installed.isNotEmpty() && scheme == installed)) {
                throw IOException("安装包与当前应用的签名或版本不一致")
            }
        }
    }

    /**
     * The read grant lets the installer open the FileProvider URI; getUriForFile needs the file
     * inside a path that provider shares.
     */
    fun installIntent(context: Context, apk: File) =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                FileProvider.getUriForFile(context, "${context.packageName}.updates", apk),
                "application/vnd.android.package-archive",
            )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
