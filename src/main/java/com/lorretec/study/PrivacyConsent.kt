package com.lorretec.study

import android.content.Context
import org.json.JSONObject

object PrivacyConsent {
    data class Document(val revision: String, val notice: String, val sections: List<Pair<String, String>>)

    fun document(context: Context): Document? = runCatching {
        val root = JSONObject(context.assets.open("legal-preparation.json").bufferedReader().use { it.readText() })
        /**
         * Each group starts with a title entry whose body is empty, followed by that group's
         * entries in file order.
         */
        val sections = listOf("privacy" to "隐私政策", "terms" to "用户协议").flatMap { (key, title) ->
            val array = root.getJSONObject(key).getJSONArray("sections")
            // Every section is a two-element array of heading then body.
            listOf(title to "") + (0 until array.length()).map { array.getJSONArray(it).getString(0) to array.getJSONArray(it).getString(1) }
        }
        /**
         * A blank revision, a missing key or a bad asset makes the whole document null.
         */
        Document(root.getString("revision").also { require(it.isNotBlank()) }, root.getString("notice"), sections)
    }.getOrNull()

    private fun preferences(context: Context) = context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)

    /**
     * A null or blank required revision never matches, so a missing document always counts as not
     * accepted.
     */
    fun allows(accepted: String?, required: String?): Boolean = !required.isNullOrBlank() && accepted == required

    fun accepted(context: Context, document: Document? = document(context)) = allows(preferences(context).getString("revision", null), document?.revision)

    /**
     * commit writes synchronously, so the revision is stored before this returns.
     */
    fun record(context: Context, document: Document) = preferences(context).edit().putString("revision", document.revision).commit()
}
