/*
 * Moves Anki .apkg packages between content Uris and the server through ApiClient.transfer, with
 * all I/O on Dispatchers.IO. preview uploads a chosen file and turns the server's JSON into an
 * ImportPreview that carries the returned token with base and owner. export downloads a package
 * into the app cache and checks that it is a zip holding a collection database. save then copies
 * that cached file to a Uri the user picked, so export must come first, and a later export may
 * delete the file once it is a day old.
 */
package com.lorretec.study

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.net.URLEncoder
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApkgTransfer(private val context: Context, private val api: ApiClient) {
    suspend fun preview(base: String, owner: String, uri: Uri, progress: (Long) -> Unit) =
        withContext(Dispatchers.IO) {
            // Fallback when the provider gives no display name; it ends in .apkg, so it passes the
            // extension check.
            var displayName = "牌组.apkg"
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameCol >= 0) displayName = cursor.getString(nameCol) ?: displayName
                    val sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // The 100 MB limit (104,857,600 bytes) is checked only when the provider
                    // reports a size; a missing or null size skips it.
                    if (sizeCol >= 0 && !cursor.isNull(sizeCol)) {
                        require(cursor.getLong(sizeCol) <= 100L * 1024 * 1024) { "当前导入上限为 100MB，请用较小牌组" }
                    }
                }
            }
            require(displayName.endsWith(".apkg", ignoreCase = true)) { "请选择 .apkg 牌组文件" }
            // The stream is closed by use once the upload returns or throws.
            val input = checkNotNull(context.contentResolver.openInputStream(uri)) { "无法读取文件，请重新选择" }
            val json =
                input.use { stream ->
                    api.transfer(
                        base,
                        "/api/mobile/import/preview",
                        owner,
                        input = stream,
                        filename = displayName,
                        progress = progress,
                    )
                }
            // The server must report the same workspace the upload was made for.
            check(json.getString("workspaceId") == owner) { "导入账号不匹配，请重新选择文件" }
            // Only the first 12 warnings are kept, joined by newlines; an absent array yields an
            // empty string.
            val warnings = json.optJSONArray("warnings")
            ImportPreview(
                token = json.getString("token"),
                name = json.getString("name"),
                cards = json.getInt("cardCount"),
                decks = json.getInt("deckCount"),
                media = json.getInt("mediaCount"),
                warnings =
                    warnings?.let { array ->
                        (0 until array.length()).take(12).joinToString("\n") { array.getString(it) }
                    }.orEmpty(),
                base = base,
                owner = owner,
            )
        }

    suspend fun export(base: String, owner: String, deckId: String?, progress: (Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            // Exports older than a day are removed before a new one is written.
            val dir = File(context.cacheDir, "apkg-exports").also {
                check(it.isDirectory || it.mkdirs())
                // Files last modified more than 86,400,000 ms ago are deleted; if listFiles
                // returns null, nothing is pruned.
                it.listFiles()?.filter { file -> System.currentTimeMillis() - file.lastModified() > 24L * 60 * 60 * 1000 }
                    ?.forEach { stale -> stale.delete() }
            }
            val file = File.createTempFile("lorretec-", ".apkg", dir)
            try {
                // The deck id is URL-encoded; a null deckId sends the path with no query.
                val query = deckId?.let { "?deckId=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
                api.transfer(base, "/api/mobile/export/apkg$query", owner, destination = file, progress = progress)
                // A valid package must contain an Anki collection database.
                ZipFile(file).use { archive ->
                    require(archive.entries().asSequence().any { Regex("collection\\.anki(?:2|21|21b)").matches(it.name) }) { "导出文件不完整，请重试" }
                }
                file
            } catch (error: Exception) {
                // Any failure, including the zip check, deletes the partial temp file before
                // rethrowing.
                file.delete()
                throw error
            }
        }

    suspend fun save(file: File, uri: Uri) = withContext(Dispatchers.IO) {
        check(file.isFile) { "临时导出已清理，请重新导出" }
        // Mode "wt" truncates the target, so a shorter export leaves no old bytes behind.
        val output = checkNotNull(context.contentResolver.openOutputStream(uri, "wt")) { "无法保存到此位置" }
        output.use { target -> file.inputStream().use { it.copyTo(target, 32768) }; target.flush() }
    }
}
