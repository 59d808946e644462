// Stands in for the app's own server, its data side: the public catalogue, each account's workspace
// (decks, cards, notes and their media), scheduling by rating, study sets, challenges, card faces,
// search, dictionary look-up and statistics from the review log. State lives in memory only.
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.Locale
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

class StubError(val status: Int, val code: String, message: String) : Exception(message)

private val random = SecureRandom()
fun randomHex(chars: Int) = ByteArray(chars / 2).also(random::nextBytes).joinToString("") { "%02x".format(it) }
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
fun normalized(text: String) = Normalizer.normalize(text, Normalizer.Form.NFKC).trim().replace('’', '\'')
    .replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)
fun plain(html: String) = html.replace(Regex("\\[sound:[^]]*]"), "").replace(Regex("<[^>]*>"), " ")
    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim().replace(Regex("\\s+"), " ")
fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strings() = (0 until length()).map { getString(it) }
const val DAY = 86_400_000L
val zone: ZoneId = ZoneId.systemDefault()
fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

class Media(val name: String, val mime: String, val bytes: ByteArray) { val hash = sha256(bytes) }

class Template(var name: String, var qfmt: String, var afmt: String)

class Model(var fields: MutableList<String>, var templates: MutableList<Template>, var css: String, var cloze: Boolean = false)

/** The scheduling state a review changes; undo puts it back. */
data class CardState(val reps: Int, val lapses: Int, val interval: Int, val due: Long, val order: Long, val token: String, val rating: String)

class Card(val id: String, var unit: String, var values: MutableList<String>, var tags: String, var lang: String, var order: Long) {
    var reps = 0; var lapses = 0; var interval = 0; var due = 0L; var token = randomHex(64); var rating = ""
    var suspended = false; var wrong = false
    val doneModes = mutableSetOf<String>()
    fun state() = CardState(reps, lapses, interval, due, order, token, rating)
    fun restore(s: CardState) { reps = s.reps; lapses = s.lapses; interval = s.interval; due = s.due; order = s.order; token = s.token; rating = s.rating }

    /** Again comes back in a minute; hard, good and easy grow the interval in days. */
    fun rate(rating: String, now: Long) {
        when (rating) {
            "again" -> { if (reps > 0) lapses++; interval = 0 }
            "hard" -> interval = maxOf(1, (interval * 1.2).toInt())
            "good" -> interval = if (interval == 0) 1 else maxOf(interval + 1, (interval * 2.5).toInt())
            "easy" -> interval = if (interval == 0) 4 else maxOf(interval + 1, (interval * 3.5).toInt())
            else -> throw StubError(400, "BAD_RATING", "评分不正确")
        }
        due = if (interval == 0) now + 60_000 else now + interval * DAY
        reps++; this.rating = rating; token = randomHex(64)
    }
}

class Deck(val id: String, var title: String, var description: String, val trackId: String, var language: String,
           var sourceLanguage: String, var level: String, val model: Model) {
    val cards = mutableListOf<Card>()
    val media = LinkedHashMap<String, Media>()
    var archived = false; var lastStudiedAt = 0L
    var selected = setOf<String>(); var ringSize = 10; var groupMode = "sequential"; var groupSize = 30
    var status = ""; var subtitle = ""; var contentVersion = ""
    fun card(cardId: String) = cards.firstOrNull { it.id == cardId } ?: throw StubError(404, "CARD_NOT_FOUND", "卡片不存在")
    fun units() = cards.map { it.unit }.distinct().mapIndexed { index, name -> "unit-${index + 1}" to name }
    fun scope(): List<Card> {
        val names = units().filter { it.first in selected }.map { it.second }.toSet()
        return cards.filter { names.isEmpty() || it.unit in names }
    }
    fun field(card: Card, name: String) = model.fields.indexOf(name).let { if (it < 0) "" else card.values.getOrElse(it) { "" } }
    fun front(card: Card) = plain(card.values.getOrElse(0) { "" })
    fun back(card: Card) = plain(card.values.getOrElse(1) { "" })

    /** Media a card's fields name, in field order: `<img src="x">` and `[sound:x]`. */
    fun mediaOf(card: Card, text: String = card.values.joinToString(" ")): List<Media> =
        Regex("<img[^>]*src=\"([^\"]+)\"|\\[sound:([^]]+)]").findAll(text)
            .mapNotNull { media[it.groupValues[1].ifEmpty { it.groupValues[2] }] }.distinct().toList()

    /** The manifest entries of a card's media: front when the question side shows it. */
    fun mediaItems(card: Card): List<JSONObject> {
        val front = mediaOf(card, fill(model.templates.firstOrNull()?.qfmt ?: "{{Front}}", card, false))
        return mediaOf(card).map {
            JSONObject().put("hash", it.hash).put("side", if (it in front) "front" else "back").put("mime", it.mime)
                .put("size", it.bytes.size).put("available", true)
        }
    }

    fun word(card: Card, now: Long): JSONObject {
        val rich = mediaOf(card).isNotEmpty() || model.cloze || model.templates.any { it.qfmt.trim() != "{{Front}}" }
        val hints = JSONObject()
        listOf("again", "hard", "good", "easy").forEach { rating ->
            val copy = Card(card.id, card.unit, card.values, "", "", 0).also { it.restore(card.state()) }
            copy.rate(rating, now)
            hints.put(rating, if (copy.interval == 0) "1分钟" else "${copy.interval}天")
        }
        return JSONObject().put("id", card.id).put("front", front(card)).put("back", back(card))
            .put("example", plain(field(card, "Example"))).put("exampleTranslation", plain(field(card, "ExampleTranslation")))
            .put("phonetic", plain(field(card, "Phonetic"))).put("lang", card.lang)
            .put("hasRichTemplate", rich).put("scheduleToken", card.token).put("mediaCount", mediaOf(card).size)
            .put("supportsNativeReview", !model.cloze).put("hasTyping", model.templates.any { "{{type:" in it.qfmt + it.afmt })
            .put("intervalHints", hints)
    }

    fun page(page: Int, limit: Int, now: Long, items: List<Card> = cards): JSONObject {
        val size = limit.coerceIn(1, 100)
        return JSONObject().put("items", JSONArray(items.drop((page - 1) * size).take(size).map { word(it, now) }))
            .put("page", page).put("pages", maxOf(1, (items.size + size - 1) / size)).put("total", items.size)
            .put("contentVersion", contentVersion)
    }

    /** Due cards first, then new cards up to the group size, in queue order (or shuffled per day for "random"). */
    fun queue(now: Long, newToday: Int): List<Card> {
        val scope = scope().filter { !it.suspended }
        val due = scope.filter { it.reps > 0 && it.due <= now }.sortedBy { it.order }
        val fresh = scope.filter { it.reps == 0 }.sortedBy { it.order }
            .let { if (groupMode == "random") it.shuffled(Random(id.hashCode() + dayOf(now).toEpochDay())) else it }
        return due + fresh.take(maxOf(0, groupSize - newToday))
    }

    fun fill(template: String, card: Card, answer: Boolean, frontSide: String = ""): String {
        var text = template.replace("{{FrontSide}}", frontSide)
        model.fields.forEachIndexed { index, name ->
            val value = card.values.getOrElse(index) { "" }
            text = text.replace(Regex("\\{\\{#$name}}(.*?)\\{\\{/$name}}", RegexOption.DOT_MATCHES_ALL)) { if (value.isBlank()) "" else it.groupValues[1] }
                .replace(Regex("\\{\\{\\^$name}}(.*?)\\{\\{/$name}}", RegexOption.DOT_MATCHES_ALL)) { if (value.isBlank()) it.groupValues[1] else "" }
                .replace("{{text:$name}}", plain(value))
                .replace("{{type:$name}}", if (answer) "<div id=typeans></div>" else "")
                .replace("{{cloze:$name}}", value.replace(Regex("\\{\\{c\\d+::(.*?)(::[^}]*)?}}")) { if (answer) "<b>${it.groupValues[1]}</b>" else "[...]" })
                .replace("{{$name}}", value)
        }
        return text
    }
}

class Review(val requestId: String, val deckId: String, val cardId: String, val rating: String, val at: Long, val before: CardState) {
    var undone = false
}

class Account(val id: String, var email: String, var password: String?) {
    var verified = true; var passwordSetupRequired = false; var transferConsent = true; var goal = 10; var revision = 1
    var profile = JSONObject().put("name", email.substringBefore('@')).put("avatar", "🙂").put("image", "").put("bio", "")
    val decks = LinkedHashMap<String, Deck>()
    val reviews = mutableListOf<Review>()
    val cancelledReviews = mutableSetOf<String>()
    val challengeTokens = mutableMapOf<String, List<String>>()
    val results = mutableMapOf<String, JSONObject>()
    val tickets = LinkedHashMap<String, JSONObject>()
    val snapshots = mutableSetOf<String>()
    val syncedBatches = mutableMapOf<String, Int>()
    val syncedEvents = mutableSetOf<String>()
    var nextId = 1L

    fun deck(deckId: String) = decks[deckId]?.takeIf { !it.archived } ?: throw StubError(404, "DECK_NOT_FOUND", "牌组不存在")

    /** Every write moves the revision on; a write made against another revision is refused. */
    fun write(revision: Int?) {
        if (revision != null && revision != this.revision) throw StubError(409, "REVISION_CHANGED", "学习记录已在别处更新，请刷新后重试")
        this.revision++
    }

    fun newToday(deck: Deck, now: Long) = reviews.count { !it.undone && it.deckId == deck.id && it.before.reps == 0 && dayOf(it.at) == dayOf(now) }

    fun study(deck: Deck, now: Long): JSONObject {
        val scope = deck.scope()
        val queue = deck.queue(now, newToday(deck, now))
        val units = deck.units().map { (unitId, name) ->
            val cards = deck.cards.filter { it.unit == name }
            JSONObject().put("id", unitId).put("name", name).put("total", cards.size).put("learned", cards.count { it.reps > 0 })
        }
        return JSONObject().put("workspaceId", id).put("deckId", deck.id).put("revision", revision)
            .put("items", JSONArray(queue.take(deck.ringSize).map { deck.word(it, now) })).put("total", queue.size)
            .put("counts", JSONObject().put("fresh", scope.count { it.reps == 0 && !it.suspended })
                .put("learning", scope.count { it.reps > 0 && it.interval == 0 && !it.suspended })
                .put("review", scope.count { it.interval > 0 && it.due <= now && !it.suspended }))
            .put("progress", JSONObject().put("learned", scope.count { it.reps > 0 }).put("total", scope.size))
            .put("unsupportedCount", if (deck.model.cloze) queue.size else 0).put("units", JSONArray(units))
            .put("selectedUnitIds", JSONArray(deck.selected.toList())).put("ringSize", deck.ringSize)
            .put("groupMode", deck.groupMode).put("groupSize", deck.groupSize)
    }

    fun overview(): JSONObject {
        val now = System.currentTimeMillis()
        val decks = decks.values.filter { !it.archived }.map { deck ->
            val scope = deck.scope()
            JSONObject().put("id", deck.id).put("title", deck.title).put("cardCount", deck.cards.size)
                .put("description", deck.description).put("learnedCount", deck.cards.count { it.reps > 0 })
                .put("trackId", deck.trackId).put("scopeLearned", scope.count { it.reps > 0 }).put("scopeTotal", scope.size)
                .put("unitNames", JSONArray(deck.units().map { it.second })).put("lastStudiedAt", deck.lastStudiedAt)
                .put("sourceLanguage", deck.sourceLanguage).put("language", deck.language).put("level", deck.level)
        }
        val today = reviews.filter { !it.undone && dayOf(it.at) == dayOf(now) }.map { it.cardId }.distinct().size
        return JSONObject().put("workspaceId", id).put("revision", revision).put("decks", JSONArray(decks))
            .put("todayLearned", today).put("goal", goal).put("profile", profile)
    }

    fun statistics(now: Long): JSONObject {
        val log = reviews.filter { !it.undone }
        val cards = decks.values.filter { !it.archived }.flatMap { it.cards }
        val scoped = decks.values.filter { !it.archived }.flatMap { it.scope() }
        fun day(date: LocalDate): JSONObject {
            val rows = log.filter { dayOf(it.at) == date }
            val retention = if (rows.isEmpty()) 0 else rows.count { it.rating != "again" } * 100 / rows.size
            return JSONObject().put("date", date.toString()).put("unique", rows.map { it.cardId }.distinct().size)
                .put("attempts", rows.size).put("retention", retention)
        }
        val today = dayOf(now)
        val activeDays = log.map { dayOf(it.at) }.toSet()
        var streak = 0
        var cursor = if (today in activeDays) today else today.minusDays(1)
        while (cursor in activeDays) { streak++; cursor = cursor.minusDays(1) }
        val heatmap = (83 downTo 0).map { day(today.minusDays(it.toLong())) }
        val weekly = (7 downTo 0).map { back ->
            val start = today.minusDays(today.dayOfWeek.value - 1L).minusWeeks(back.toLong())
            val rows = log.filter { dayOf(it.at) in start..start.plusDays(6) }
            JSONObject().put("startDate", start.toString()).put("endDate", start.plusDays(6).toString())
                .put("unique", rows.map { it.cardId }.distinct().size).put("attempts", rows.size)
                .put("activeDays", rows.map { dayOf(it.at) }.distinct().size)
                .put("retention", if (rows.isEmpty()) 0 else rows.count { it.rating != "again" } * 100 / rows.size)
        }
        val learned = cards.count { it.reps > 0 }
        val journey = listOf("初识" to 1, "入门" to 50, "进阶" to 300, "熟练" to 1000, "精通" to 3000)
            .map { (name, required) -> JSONObject().put("name", name).put("required", required).put("reached", learned >= required) }
        val history = log.sortedByDescending { it.at }.take(50).map { row ->
            val deck = decks[row.deckId]
            JSONObject().put("front", deck?.cards?.firstOrNull { it.id == row.cardId }?.let(deck::front) ?: "")
                .put("deck", deck?.title ?: "").put("at", row.at).put("rating", row.rating)
        }
        val mature = cards.count { it.interval >= 21 }
        val todayRow = day(today)
        val week = (6 downTo 0).map { day(today.minusDays(it.toLong())) }
        val weekSum = week.sumOf { it.getInt("unique") }
        val best = log.groupBy { dayOf(it.at) }.mapValues { (_, rows) -> rows.map { it.cardId }.distinct().size }.maxByOrNull { it.value }
        val open = decks.values.filter { !it.archived }
        val insights = JSONObject().put("activeDays30", activeDays.count { it > today.minusDays(30) && it <= today })
            .put("bestDayUnique", best?.value ?: 0).put("bestDayDate", best?.key?.toString() ?: "")
            .put("thisWeekUnique", weekly.last().getInt("unique")).put("lastWeekUnique", weekly[weekly.size - 2].getInt("unique"))
            .put("weekSum7", weekSum).put("avgDaily7", Math.round(weekSum / 7.0 * 10) / 10.0)
            .put("totalDecks", open.size).put("learnedDecks", open.count { deck -> deck.cards.any { it.reps > 0 } })
        return JSONObject().put("workspaceId", id).put("total", cards.size).put("learned", learned)
            .put("today", todayRow.getInt("unique")).put("attempts", log.size).put("streak", streak)
            .put("scope", JSONObject().put("learned", scoped.count { it.reps > 0 }).put("total", scoped.size)
                .put("due", scoped.count { it.reps > 0 && it.due <= now && !it.suspended }))
            .put("week", JSONArray(week)).put("insights", insights)
            .put("journey", JSONArray(journey)).put("history", JSONArray(history))
            .put("heatmap", JSONArray(heatmap)).put("weekly", JSONArray(weekly))
            .put("mastery", JSONObject().put("learning", cards.count { it.reps > 0 && it.interval < 7 })
                .put("reviewing", cards.count { it.interval in 7..20 }).put("mature", mature))
            .put("deckProgress", JSONArray(decks.values.filter { !it.archived }.map {
                JSONObject().put("id", it.id).put("name", it.title).put("category", if (it.trackId.isEmpty()) "custom" else "library")
                    .put("learned", it.cards.count { card -> card.reps > 0 }).put("total", it.cards.size)
            }))
            .put("retention", if (log.isEmpty()) 0 else log.count { it.rating != "again" } * 100 / log.size).put("mature", mature)
    }

    /** Questions from the deck's cards: "choice" offers four fronts, "incorrect" repeats wrong answers, other modes blank the word out of its example. */
    fun challenge(deck: Deck, mode: String): JSONObject {
        val cards = deck.cards.filter { !it.suspended }
        val pool = if (mode == "incorrect") cards.filter { it.wrong } else cards.filter { mode !in it.doneModes }
        val items = pool.take(20).map { card ->
            val token = randomHex(32)
            val front = deck.front(card)
            val example = plain(deck.field(card, "Example"))
            val item = JSONObject().put("cardId", card.id).put("answer", front).put("token", token).put("lang", card.lang)
            if (mode == "choice") {
                val options = (cards.map(deck::front).filter { it != front }.distinct().shuffled().take(3) + front).shuffled()
                item.put("prompt", deck.back(card)).put("hint", "").put("kind", "choice").put("options", JSONArray(options))
            } else if (front.isNotEmpty() && example.contains(front, ignoreCase = true)) {
                item.put("prompt", example.replace(front, "____", ignoreCase = true)).put("hint", deck.back(card)).put("kind", "cloze")
            } else {
                item.put("prompt", deck.back(card)).put("hint", front.take(1) + "…").put("kind", "spell")
            }
            challengeTokens[token] = listOf(deck.id, card.id, mode, front)
            item
        }
        return JSONObject().put("workspaceId", id).put("deckId", deck.id).put("mode", mode)
            .put("total", if (mode == "incorrect") pool.size else cards.size)
            .put("done", if (mode == "incorrect") 0 else cards.count { mode in it.doneModes }).put("items", JSONArray(items))
    }

    fun answer(body: JSONObject): JSONObject {
        val requestId = body.getString("requestId")
        results[requestId]?.let { return it }
        val deck = deck(body.getString("deckId"))
        val (deckId, cardId, mode, expected) = challengeTokens[body.getString("token")]
            ?: throw StubError(409, "CHALLENGE_STALE", "这道题已过期，请重新开始挑战")
        if (deckId != deck.id || cardId != body.getString("cardId") || mode != body.getString("mode"))
            throw StubError(409, "CHALLENGE_STALE", "这道题与挑战不匹配")
        val result = JSONObject().put("workspaceId", id).put("requestId", requestId).put("deckId", deckId)
            .put("cardId", cardId).put("mode", mode).put("token", body.getString("token"))
        if (body.optBoolean("cancel")) {
            result.put("correct", false).put("cancelled", true)
        } else {
            write(if (body.optBoolean("useCurrentRevision")) null else body.getInt("revision"))
            val correct = normalized(body.getString("answer")) == normalized(expected)
            val card = deck.card(cardId)
            card.wrong = !correct
            if (correct) card.doneModes += mode
            result.put("correct", correct).put("cancelled", false)
            challengeTokens.remove(body.getString("token"))
        }
        results[requestId] = result
        return result
    }

    /** The card face from its note's template and fields; images point at the card's media by hash. */
    fun render(deck: Deck, card: Card, answer: Boolean, typed: String): JSONObject {
        val template = deck.model.templates.firstOrNull() ?: Template("Card 1", "{{Front}}", "{{FrontSide}}<hr id=answer>{{Back}}")
        val question = deck.fill(template.qfmt, card, false)
        var body = if (answer) deck.fill(template.afmt, card, true, question) else question
        val images = deck.mediaOf(card, body).filter { it.mime.startsWith("image/") || it.mime.startsWith("font/") }.take(12)
        images.forEach { body = body.replace("src=\"${it.name}\"", "src=\"/media/${it.hash}\"") }
        body = body.replace(Regex("\\[sound:[^]]*]"), "")
        val result = JSONObject().put("workspaceId", id).put("deckId", deck.id).put("cardId", card.id)
            .put("answer", answer).put("scheduleToken", card.token).put("hashes", JSONArray(images.map { it.hash }))
            .put("resources", JSONArray(images.map {
                JSONObject().put("hash", it.hash).put("mime", it.mime).put("size", it.bytes.size).put("revision", 1).put("sha256", it.hash)
            }))
        val typedField = Regex("\\{\\{type:([^}]+)}}").find(template.qfmt + template.afmt)?.groupValues?.get(1)
        if (answer && typedField != null) {
            val expected = plain(deck.field(card, typedField))
            val correct = normalized(typed) == normalized(expected)
            body = body.replace("<div id=typeans></div>", "<div id=typeans>${if (correct) "✓" else "✗"} $expected</div>")
            result.put("comparison", JSONObject().put("correct", correct).put("provided", typed).put("expected", expected))
        }
        return result.put("html", "<!doctype html><html><head><meta charset=\"utf-8\"><style>${deck.model.css}</style></head>" +
            "<body class=\"card\">$body</body></html>")
    }

    /** Terms all match the card's text; "is:new", "is:due", "is:suspended" and "tag:x" filter by state. */
    fun search(deck: Deck, query: String, now: Long): List<Card> = deck.cards.filter { card ->
        query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { term ->
            when {
                term == "is:new" -> card.reps == 0
                term == "is:due" -> card.reps > 0 && card.due <= now
                term == "is:suspended" -> card.suspended
                term.startsWith("tag:") -> card.tags.split(' ').any { it.equals(term.drop(4), ignoreCase = true) }
                else -> card.values.any { plain(it).contains(term, ignoreCase = true) }
            }
        }
    }
}

/** Builds a deck from a seed entry: either a track's units of word rows or a deck with fields, templates, cards and media. */
fun seedDeck(json: JSONObject, trackId: String): Deck {
    val rows = json.optJSONArray("units")
    val fields = json.optJSONArray("fields")?.strings() ?: listOf("Front", "Back", "Example", "ExampleTranslation", "Phonetic")
    val templates = json.optJSONArray("templates")?.objects()?.map { Template(it.getString("name"), it.getString("qfmt"), it.getString("afmt")) }
        ?: listOf(Template("Card 1", "{{Front}}", "{{FrontSide}}<hr id=answer>{{Back}}<div>{{Example}}</div>"))
    val deck = Deck(json.getString("id"), json.getString("title"), json.optString("description"), trackId,
        json.optString("language", "zh-CN"), json.optString("sourceLanguage", "en-US"), json.optString("level"),
        Model(fields.toMutableList(), templates.toMutableList(), json.optString("css", ".card{font-family:sans-serif;text-align:center}")))
    deck.status = json.optString("status"); deck.subtitle = json.optString("subtitle"); deck.contentVersion = json.optString("contentVersion")
    rows?.objects()?.forEach { unit ->
        val words = unit.getJSONArray("words")
        (0 until words.length()).map { words.getJSONArray(it).strings() }.forEach { values ->
            deck.cards += Card("${deck.id}-${deck.cards.size + 1}", unit.getString("name"), values.toMutableList(), "", deck.sourceLanguage, deck.cards.size.toLong())
        }
    }
    json.optJSONArray("cards")?.objects()?.forEach {
        deck.cards += Card(it.getString("id"), it.optString("unit", "默认"), it.getJSONArray("values").strings().toMutableList(),
            it.optString("tags"), it.optString("lang", deck.sourceLanguage), deck.cards.size.toLong())
    }
    json.optJSONArray("media")?.objects()?.forEach {
        val bytes = if (it.has("base64")) Base64.getDecoder().decode(it.getString("base64")) else silentMpeg(it.getInt("silentFrames"))
        deck.media[it.getString("name")] = Media(it.getString("name"), it.getString("mime"), bytes)
    }
    return deck
}

/** A workspace copy of a public track: the same cards with fresh scheduling. */
fun copyTrack(track: Deck, deckId: String): Deck {
    val model = Model(track.model.fields.toMutableList(), track.model.templates.map { Template(it.name, it.qfmt, it.afmt) }.toMutableList(), track.model.css)
    return Deck(deckId, track.title, track.description, track.id, track.language, track.sourceLanguage, track.level, model).also { deck ->
        track.cards.forEach { deck.cards += Card(it.id, it.unit, it.values.toMutableList(), it.tags, it.lang, it.order) }
        deck.media.putAll(track.media)
    }
}
