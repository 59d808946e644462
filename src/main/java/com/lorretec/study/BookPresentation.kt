/*
 * Derives a book's display attributes (language code and name, level, level group and badge text),
 * preferring explicit fields and falling back to prefixes of its trackId or id. key folds text for
 * case- and accent-insensitive search and title sorting, and matches applies it to the joined
 * title, subtitle, description, language and level.
 */
package com.lorretec.study

import java.text.Normalizer
import java.util.Locale

internal object BookPresentation {
    /**
     * Chinese display names by lowercase language code; a code outside this map makes language
     * fall back to a fixed label.
     */
    private val names = mapOf(
        "en" to "英语",
        "de" to "德语",
        "ja" to "日语",
        "es" to "西班牙语",
        "fr" to "法语",
        "ko" to "韩语",
        "it" to "意大利语",
        "pt" to "葡萄牙语",
        "zh" to "中文"
    )

    fun code(book: Book): String {
        // An explicit languageCode wins and is cut to its primary subtag, e.g. "pt-BR" gives "pt".
        if (book.languageCode.isNotBlank()) return book.languageCode.substringBefore('-').lowercase()
        // trackId is preferred over id whenever it is non-blank, here and in level and mark.
        val id = book.trackId.ifBlank { book.id }
        return when {
            id.startsWith("jlpt-") || id.startsWith("japanese-") || id.startsWith("ja-") -> "ja"
            id.startsWith("de-") || id.startsWith("german-") -> "de"
            id.startsWith("es-") || id.startsWith("spanish-") -> "es"
            id.startsWith("fr-") || id.startsWith("french-") -> "fr"
            id.startsWith("ko-") || id.startsWith("korean-") -> "ko"
            id.startsWith("cet") || id.startsWith("ielts") || id.startsWith("cambridge-") || id == "shanghai-high" -> "en"
            else -> ""
        }
    }

    fun language(book: Book): String = book.languageName.ifBlank { names[code(book)] ?: "自定义词书" }

    fun level(book: Book): String {
        if (book.level.isNotBlank()) return book.level
        val id = book.trackId.ifBlank { book.id }
        return when {
            id.startsWith("cet4") -> "CET4"
            id == "cet6" -> "CET6"
            id.startsWith("ielts") -> "IELTS"
            id == "cambridge-a2-key" -> "A2"
            id == "cambridge-b1-preliminary" -> "B1"
            // The suffix becomes the level, e.g. "jlpt-n2" gives "N2".
            id.startsWith("jlpt-") -> id.substringAfter("jlpt-").uppercase()
            id == "japanese-starter" -> "入门"
            id == "shanghai-high" -> "高中"
            else -> ""
        }
    }

    fun levelBucket(book: Book): String {
        val raw = level(book).trim()
        if (raw.isBlank()) return ""
        val value = raw.uppercase()
        // Checks run in order and the first match wins; a level matching none is returned trimmed
        // as its own bucket.
        return when {
            value.startsWith("CET") || raw.contains("四级") || raw.contains("六级") -> "CET（四六级）"
            // Both regexes are anchored at the start, so "N3 words" joins the JLPT bucket but
            // "Level N3" does not.
            value.contains(Regex("^N[1-5]\\b")) || value.contains("JLPT") -> "JLPT（N1–N5）"
            value.contains(Regex("^(A1|A2|B1|B2|C1|C2)\\b")) || value.contains("CEFR") -> "CEFR（A1–C2）"
            value.contains("IELTS") || raw.contains("雅思") -> "雅思 (IELTS)"
            value.contains("TOPIK") -> "TOPIK"
            else -> raw
        }
    }

    fun mark(book: Book): String {
        val id = book.trackId.ifBlank { book.id }
        return when {
            id == "cet4-high-frequency" -> "1500"
            id.endsWith("-life-nouns") -> "名词"
            id == "de-everyday-verbs" -> "动词"
            else -> level(book).ifBlank { code(book).uppercase().ifBlank { "拾忆" } }
        }
    }

    /**
     * NFKD splits accented letters into a base letter plus combining marks, which \p{M} removes,
     * so "Café" gives "cafe".
     */
    fun key(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKD)
        .replace(Regex("\\p{M}"), "")
        .lowercase()
        .trim()

    /**
     * The query is folded the same way as the book text; because the fields are joined with
     * spaces, one query can span two adjacent fields.
     */
    fun matches(book: Book, query: String): Boolean = query.isBlank() ||
        key(listOf(book.title, book.subtitle, book.description, language(book), level(book)).joinToString(" "))
            .contains(key(query))

    /**
     * Locale.ROOT groups thousands with commas whatever the device locale, e.g. 12345 gives
     * "12,345".
     */
    fun amount(value: Int): String = String.format(Locale.ROOT, "%,d", value)
}
