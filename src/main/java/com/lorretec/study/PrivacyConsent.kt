/*
 * Loads the bundled legal text from a JSON asset, stores which revision the user accepted, and
 * shows a blocking consent dialog. PrivacyConsent.document turns the asset into one flat list in
 * which each agreement starts with a header pair whose body is empty, followed by its sections.
 * The dialog splits that list again by those headers when the user expands one agreement. Consent
 * counts only while the stored revision equals the asset's revision, so shipping a new revision
 * makes accepted return false until record runs again.
 */
package com.lorretec.study

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import org.json.JSONObject

object PrivacyConsent {
    /**
     * revision identifies the text being accepted; sections holds title and body pairs, with
     * empty-body pairs marking where each agreement begins.
     */
    data class Document(val revision: String, val notice: String, val sections: List<Pair<String, String>>)

    /**
     * A missing asset, malformed JSON, a missing key or a blank revision is caught by runCatching
     * and yields null instead of an exception.
     */
    fun document(context: Context): Document? = runCatching {
        val root = JSONObject(context.assets.open("legal-preparation.json").bufferedReader().use { it.readText() })
        /**
         * The privacy block comes before the terms block, and these titles must match the ones the
         * dialog searches for when it splits the list.
         */
        val sections = listOf("privacy" to "隐私政策", "terms" to "用户协议").flatMap { (key, title) ->
            val array = root.getJSONObject(key).getJSONArray("sections")
            // Each JSON section is an array read as [title, body]; with two sections the result is
            // the header pair plus those two pairs, three items in all.
            listOf(title to "") + (0 until array.length()).map { array.getJSONArray(it).getString(0) to array.getJSONArray(it).getString(1) }
        }
        Document(root.getString("revision").also { require(it.isNotBlank()) }, root.getString("notice"), sections)
    }.getOrNull()

    private fun preferences(context: Context) = context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)

    /**
     * A missing or blank required revision gives false, as does any mismatch, so an unreadable
     * document never counts as accepted.
     */
    fun allows(accepted: String?, required: String?): Boolean = !required.isNullOrBlank() && accepted == required

    /**
     * With the default argument the asset is parsed again on every call; pass an already loaded
     * document to avoid that.
     */
    fun accepted(context: Context, document: Document? = document(context)) = allows(preferences(context).getString("revision", null), document?.revision)

    /**
     * commit writes synchronously, and its Boolean result reports whether the write succeeded.
     */
    fun record(context: Context, document: Document) = preferences(context).edit().putString("revision", document.revision).commit()
}

@Composable
fun PrivacyConsentScreen(
    document: PrivacyConsent.Document?,
    saveFailed: Boolean,
    onAccept: () -> Unit,
    onRetry: () -> Unit = {},
    onExit: () -> Unit,
) {
    val palette = LorretecPalette.current
    val handler = LocalUriHandler.current
    // True after the last attempt to open an external policy page threw, so the hint stays visible
    // until a later attempt succeeds.
    val uriFailed = remember { mutableStateOf(false) }
    // Key of the expanded agreement, "privacy" or "terms", or null when both are collapsed;
    // pressing the same button again collapses it.
    val expandedDoc = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            Button(
                onClick = onAccept,
                enabled = document != null,
                colors = ButtonDefaults.buttonColors(containerColor = palette.cobalt, contentColor = Color.White),
            ) { Text("同意并继续") }
        },
        dismissButton = {
            TextButton(onClick = onExit) { Text("不同意并退出", color = palette.muted) }
        },
        title = { Text("欢迎使用拾忆单词", color = palette.ink, style = HomeDesign.sectionTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (document == null) {
                    Text(
                        "无法读取随应用提供的协议，请退出并使用完整的安装包。",
                        color = palette.ink, style = HomeDesign.body,
                    )
                    TextButton(onClick = onRetry) { Text("重试") }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { uriFailed.value = openPolicy(handler, "privacy") }) { Text("隐私政策") }
                        TextButton(onClick = { uriFailed.value = openPolicy(handler, "terms") }) { Text("服务协议") }
                    }
                    if (uriFailed.value) {
                        Text("无法打开浏览器，请在其他设备访问 vocab-app.example。", color = palette.muted, style = HomeDesign.caption)
                    }
                } else {
                    Text(
                        "我们重视你的隐私保护。拾忆单词仅在提供词书学习、本地缓存与多端同步所需范围内处理最少信息，无广告、不追踪。请你阅读并同意以下条款后开始使用：",
                        color = palette.muted, style = HomeDesign.body,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { expandedDoc.value = if (expandedDoc.value == "privacy") null else "privacy" }) {
                            Text(if (expandedDoc.value == "privacy") "收起《隐私政策》" else "查看《隐私政策》", color = palette.cobalt)
                        }
                        TextButton(onClick = { expandedDoc.value = if (expandedDoc.value == "terms") null else "terms" }) {
                            Text(if (expandedDoc.value == "terms") "收起《服务协议》" else "查看《服务协议》", color = palette.cobalt)
                        }
                    }
                    // 内联展示所选协议的条款
                    if (expandedDoc.value != null) {
                        // These must equal the header titles produced by PrivacyConsent.document;
                        // the "terms" key maps to the header titled 用户协议.
                        val includeTitle = if (expandedDoc.value == "privacy") "隐私政策" else "用户协议"
                        val otherTitle = if (expandedDoc.value == "privacy") "用户协议" else "隐私政策"
                        // 正文为空的条目是协议标题，只收集所选协议标题之后、另一协议标题之前的条目
                        val sections = mutableListOf<Pair<String, String>>()
                        var include = false
                        // Example: for [privacy header, A, B, terms header, C] with "terms"
                        // expanded, include turns on at the terms header and only C is collected;
                        // with "privacy" expanded, A and B are collected and the terms header
                        // turns include off.
                        for (pair in document.sections) {
                            if (pair.first == includeTitle && pair.second.isBlank()) { include = true; continue }
                            if (pair.first == otherTitle && pair.second.isBlank()) { include = false; continue }
                            if (include) sections.add(pair)
                        }
                        // Height is capped and the column scrolls, so long policies cannot push
                        // the buttons out of the dialog.
                        Column(
                            modifier = Modifier
                                .heightIn(max = 240.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(document.notice, color = palette.muted, style = HomeDesign.caption)
                            for ((title, content) in sections) {
                                Text(title, color = palette.ink, style = HomeDesign.bookTitle)
                                if (content.isNotBlank()) Text(content, color = palette.muted, style = HomeDesign.caption)
                            }
                        }
                    }
                }
                // Appears in both branches, since the save failure flag comes from the caller
                // whether or not the document loaded.
                if (saveFailed) {
                    Text("同意状态保存失败，请重试。", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        containerColor = palette.surface,
        titleContentColor = palette.ink,
        textContentColor = palette.ink,
    )
}

/**
 * Returns true when opening the page threw, for example when no app handles the link, and false
 * when the call returned normally.
 */
private fun openPolicy(handler: UriHandler, path: String): Boolean {
    return runCatching {
        handler.openUri("https://vocab-app.example/" + path)
    }.isFailure
}
