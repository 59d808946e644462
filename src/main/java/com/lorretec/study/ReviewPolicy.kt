/*
 * Checks the shape of pending ratings and matches them against server receipts. It also reshapes
 * study sessions so a card whose rating is still unconfirmed is not shown again.
 */
package com.lorretec.study

object ReviewPolicy {
    fun validate(p: PendingReview) {
        // The server must already be in normalized form, or validation fails.
        require(ServerAddress.normalize(p.server) == p.server)
        require(p.owner.isNotBlank() && p.deckId.isNotBlank() && p.cardId.isNotBlank() && p.revision >= 0)
        require(p.rating in setOf("again", "hard", "good", "easy"))
        // requestId must be a lowercase, hyphenated, UUID-shaped string, and scheduleToken must be
        // exactly 64 lowercase hex characters.
        require(Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(p.requestId))
        require(Regex("[a-f0-9]{64}").matches(p.scheduleToken))
    }
    /**
     * A receipt confirms the rating only when it is found and its owner, requestId, deck, card and
     * rating all match; revision and scheduleToken are not compared.
     */
    fun acknowledges(p: PendingReview, r: ReviewReceipt): Boolean =
        r.found && r.owner == p.owner && r.requestId == p.requestId &&
            r.deckId == p.deckId && r.cardId == p.cardId && r.rating == p.rating
    fun sameContext(p: PendingReview, server: String, owner: String): Boolean =
        p.server == server && p.owner == owner

    /** 首题是待确认评分的卡时，去掉首题预览下一题；下一题为 rich 或同一张卡时返回 null。 */
    fun previewNext(session: StudySession?, review: PendingReview): StudySession? {
        // A null session or an empty item list also returns null here.
        if (session?.items?.firstOrNull()?.id != review.cardId) return null
        val next = session.items.getOrNull(1) ?: return null
        if (next.rich || next.id == review.cardId) return null
        return session.copy(items = session.items.drop(1))
    }

    /** 合并补充的题目：队列中待提交的卡与已有的卡不再加入，revision 取较大值。 */
    fun mergeReplenished(current: StudySession?, fresh: StudySession, queuedCardIds: Set<String>): StudySession {
        // With no current session, the fresh session is used without the queued cards, keeping its
        // own revision.
        if (current == null) return fresh.copy(items = fresh.items.filter { it.id !in queuedCardIds })
        val kept = current.items.filter { it.id !in queuedCardIds }
        val seen = kept.mapTo(mutableSetOf(), Word::id)
        // For example, current [a, b], fresh [b, c, d] and queued {c} give [a, b, d].
        val seed = fresh.items.filter { it.id !in queuedCardIds && it.id !in seen }
        return current.copy(revision = maxOf(current.revision, fresh.revision), items = kept + seed)
    }
}
