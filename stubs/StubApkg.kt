// Stands in for the server's .apkg import and export: reads the Anki collection (collection.anki21
// or collection.anki2, an SQLite file) and its media out of the zip, and writes decks back into one.
package stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.sql.Connection
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.sqlite.JDBC

class ApkgPackage(val name: String, val decks: List<Deck>, val progress: Map<String, CardState>, val warnings: List<String>) {
    val cards get() = decks.sumOf { it.cards.size }
    val media get() = decks.flatMap { it.media.values }.distinctBy { it.hash }.size
}

private fun <T> sqlite(file: File, block: (Connection) -> T): T =
    JDBC().connect("jdbc:sqlite:${file.path}", Properties()).use(block)

private val mimes = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
    "svg" to "image/svg+xml", "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "wav" to "audio/wav", "m4a" to "audio/mp4")

fun readApkg(bytes: ByteArray, filename: String): ApkgPackage {
    val entries = mutableMapOf<String, ByteArray>()
    ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
    }
    val collection = entries["collection.anki21"] ?: entries["collection.anki2"]
        ?: throw StubError(400, "APKG_UNSUPPORTED", if ("collection.anki21b" in entries) "暂不支持新版压缩格式，请在 Anki 导出时勾选兼容旧版" else "文件里没有 Anki 牌组")
    val names = entries["media"]?.let { JSONObject(String(it)) } ?: JSONObject()
    val media = names.keys().asSequence().mapNotNull { key ->
        val name = names.getString(key)
        entries[key]?.let { Media(name, mimes[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream", it) }
    }.associateBy { it.name }
    val warnings = mutableListOf<String>()
    val progress = mutableMapOf<String, CardState>()
    val file = File.createTempFile("stub-import", ".anki2")
    try {
        file.writeBytes(collection)
        val decks = sqlite(file) { db ->
            val col = db.createStatement().executeQuery("select models, decks from col").use { it.next(); JSONObject(it.getString(1)) to JSONObject(it.getString(2)) }
            val byDeck = LinkedHashMap<Long, Deck>()
            val sql = "select n.id, n.mid, n.tags, n.flds, c.did, c.type, c.ivl, c.reps, c.lapses, (select count(*) from cards x where x.nid = n.id) " +
                "from notes n join cards c on c.nid = n.id and c.ord = (select min(ord) from cards y where y.nid = n.id) order by n.id"
            db.createStatement().executeQuery(sql).use { rows ->
                while (rows.next()) {
                    val model = col.first.getJSONObject(rows.getLong(2).toString())
                    val did = rows.getLong(5)
                    val deck = byDeck.getOrPut(did) {
                        val title = col.second.optJSONObject(did.toString())?.optString("name")?.substringAfterLast("::") ?: filename.removeSuffix(".apkg")
                        val fields = model.getJSONArray("flds").objects().sortedBy { it.optInt("ord") }.map { it.getString("name") }
                        val templates = model.getJSONArray("tmpls").objects().map { Template(it.optString("name"), it.getString("qfmt"), it.getString("afmt")) }
                        Deck("deck-" + randomHex(8), title, "从 $filename 导入", "", "zh-CN", "en-US", "",
                            Model(fields.toMutableList(), templates.toMutableList(), model.optString("css"), model.optInt("type") == 1))
                    }
                    val values = rows.getString(4).split('\u001f').toMutableList()
                    if (values.size != deck.model.fields.size) warnings += "笔记 ${rows.getLong(1)} 的字段数与牌组模板不同"
                    val card = Card("card-" + randomHex(8), "默认", values, rows.getString(3).trim(), deck.sourceLanguage, deck.cards.size.toLong())
                    deck.cards += card
                    Regex("<img[^>]*src=\"([^\"]+)\"|\\[sound:([^]]+)]").findAll(values.joinToString(" ")).forEach { m ->
                        val name = m.groupValues[1].ifEmpty { m.groupValues[2] }
                        media[name]?.let { deck.media[name] = it } ?: run { warnings += "缺少媒体文件 $name" }
                    }
                    if (rows.getInt(10) > 1) warnings += "笔记 ${rows.getLong(1)} 有多张卡片，只导入第一张"
                    if (rows.getInt(8) > 0) {
                        val interval = if (rows.getInt(6) == 2) rows.getInt(7).coerceAtLeast(1) else 0
                        progress[card.id] = CardState(rows.getInt(8), rows.getInt(9), interval,
                            System.currentTimeMillis() + interval * DAY, card.order, randomHex(64), "good")
                    }
                }
            }
            byDeck.values.filter { it.cards.isNotEmpty() }
        }
        return ApkgPackage(filename.removeSuffix(".apkg"), decks, progress, warnings.distinct())
    } finally {
        file.delete()
    }
}

fun writeApkg(decks: List<Deck>): ByteArray {
    val file = File.createTempFile("stub-export", ".anki2")
    try {
        val now = System.currentTimeMillis()
        val media = decks.flatMap { it.media.values }.distinctBy { it.name }
        sqlite(file) { db ->
            db.createStatement().use { s ->
                s.executeUpdate("create table col (id integer primary key, crt integer, mod integer, scm integer, ver integer, dty integer, usn integer, ls integer, conf text, models text, decks text, dconf text, tags text)")
                s.executeUpdate("create table notes (id integer primary key, guid text, mid integer, mod integer, usn integer, tags text, flds text, sfld text, csum integer, flags integer, data text)")
                s.executeUpdate("create table cards (id integer primary key, nid integer, did integer, ord integer, mod integer, usn integer, type integer, queue integer, due integer, ivl integer, factor integer, reps integer, lapses integer, left integer, odue integer, odid integer, flags integer, data text)")
                s.executeUpdate("create table revlog (id integer primary key, cid integer, usn integer, ease integer, ivl integer, lastIvl integer, factor integer, time integer, type integer)")
                s.executeUpdate("create table graves (usn integer, oid integer, type integer)")
            }
            val models = JSONObject()
            val deckJson = JSONObject().put("1", JSONObject().put("id", 1).put("name", "Default"))
            val notes = db.prepareStatement("insert into notes values (?, ?, ?, ?, -1, ?, ?, ?, 0, 0, '')")
            val cards = db.prepareStatement("insert into cards values (?, ?, ?, 0, ?, -1, ?, ?, ?, ?, 2500, ?, ?, 0, 0, 0, 0, '')")
            var id = now
            decks.forEachIndexed { index, deck ->
                val did = now + index + 1
                val mid = now + 1000 + index
                deckJson.put(did.toString(), JSONObject().put("id", did).put("name", deck.title))
                models.put(mid.toString(), JSONObject().put("id", mid).put("name", deck.title).put("type", if (deck.model.cloze) 1 else 0)
                    .put("css", deck.model.css).put("did", did)
                    .put("flds", JSONArray(deck.model.fields.mapIndexed { ord, name -> JSONObject().put("name", name).put("ord", ord) }))
                    .put("tmpls", JSONArray(deck.model.templates.mapIndexed { ord, t -> JSONObject().put("name", t.name).put("ord", ord).put("qfmt", t.qfmt).put("afmt", t.afmt) })))
                deck.cards.forEach { card ->
                    val nid = ++id
                    notes.apply { setLong(1, nid); setString(2, card.id); setLong(3, mid); setLong(4, now / 1000); setString(5, " ${card.tags} ")
                        setString(6, card.values.joinToString("\u001f")); setString(7, deck.front(card)); executeUpdate() }
                    val type = if (card.reps == 0) 0 else if (card.interval == 0) 1 else 2
                    cards.apply { setLong(1, ++id); setLong(2, nid); setLong(3, did); setLong(4, now / 1000); setInt(5, type)
                        setInt(6, if (card.suspended) -1 else type); setLong(7, if (type == 2) card.due / DAY else card.order)
                        setInt(8, card.interval); setInt(9, card.reps); setInt(10, card.lapses); executeUpdate() }
                }
            }
            db.prepareStatement("insert into col values (1, ?, ?, ?, 11, 0, 0, 0, '{}', ?, ?, '{}', '{}')").apply {
                setLong(1, now / 1000); setLong(2, now); setLong(3, now); setString(4, models.toString()); setString(5, deckJson.toString()); executeUpdate()
            }
        }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun put(name: String, data: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
            put("collection.anki2", file.readBytes())
            put("media", JSONObject().apply { media.forEachIndexed { index, item -> put(index.toString(), item.name) } }.toString().toByteArray())
            media.forEachIndexed { index, item -> put(index.toString(), item.bytes) }
        }
        return out.toByteArray()
    } finally {
        file.delete()
    }
}
