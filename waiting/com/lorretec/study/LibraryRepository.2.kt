package com.lorretec.study

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LibraryRepository(
    private val api: ApiClient,
    private val challenges: ChallengeJournal,
    private val rounds: OfflineStore,
    private val offline: NativeOffline,
) {
    // 不可取消：即使调用方被取消也要完成记录
    suspend fun completeChallenge(pending: PendingChallenge, page: ChallengePage) {
        withContext(NonCancellable + Dispatchers.IO) {
            challenges.complete(server, pending, page)
        }
    }

    fun close() {
        rounds.close()
        offline.close()
    }

    suspend fun pendingChallenge(owner: String): PendingChallenge? = withContext(Dispatchers.IO) {
        challenges.read(server, owner)
    }

    suspend fun setGoal(owner: String, goal: Int) {
        // Out-of-range goals throw before any request is sent.
        require(goal in 1..100)
        // The goal is sent with the current revision, which costs an extra overview request.
        val body = JSONObject().put("goal", goal).put("revision", overview(owner).revision)
        val response = api.request(server, "/api/mobile/goal", "POST", body, owner)
        // The server must echo both the workspace and the goal, otherwise this throws.
        check(response.getString("workspaceId") == owner && response.getInt("goal") == goal)
    }

    private fun JSONObject.objects(key: String): List<JSONObject> {
        val array = getJSONArray(key)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    suspend fun statistics(owner: String): LearningStats {
        val data = if (offlineActive) offline.command(server, owner, JSONObject().put("action", "statistics"))
        else api.request(server, "/api/mobile/statistics", workspaceId = owner)
        // Both the offline and online paths must echo the requested workspace, otherwise this
        // throws IllegalStateException.
        check(data.getString("workspaceId") == owner)
        val scope = data.getJSONObject("scope")
        // heatmap, weekly and deckProgress are optional. week, journey and history are required
        // and throw JSONException when absent.
        val activityDays = if (data.has("heatmap")) data.objects("heatmap").map { ActivityDay(it.getString("date"), it.optInt("unique"), it.optInt("attempts"), it.optInt("retention")) } else emptyList()
        val activityWeeks = if (data.has("weekly")) data.objects("weekly").map { ActivityWeek(it.getString("startDate"), it.getString("endDate"), it.optInt("unique"), it.optInt("attempts"), it.optInt("activeDays"), it.optInt("retention")) } else emptyList()
        val week = data.objects("week").map { LearningDay(it.getString("date"), it.getInt("unique"), it.getInt("attempts")) }

        // 掌握分布（缺少该字段时降级）
        val masteryObj = data.optJSONObject("mastery")
        // Without mastery only the top-level mature count is kept, and it is marked unavailable.
        val mastery = if (masteryObj != null) MasteryBreakdown(
            learning = masteryObj.optInt("learning"),
            reviewing = masteryObj.optInt("reviewing"),
            mature = masteryObj.optInt("mature"),
            available = true,
        ) else MasteryBreakdown(mature = data.optInt("mature"), available = false)

        // 统计洞察（缺失则从本地数据兜底计算）
        val insightsObj = data.optJSONObject("insights")
        val insights = if (insightsObj != null) StatsInsights(
            activeDays30 = insightsObj.optInt("activeDays30"),
            bestDayUnique = insightsObj.optInt("bestDayUnique"),
            bestDayDate = insightsObj.optString("bestDayDate", ""),
            thisWeekUnique = insightsObj.optInt("thisWeekUnique"),
            lastWeekUnique = insightsObj.optInt("lastWeekUnique"),
            weekSum7 = insightsObj.optInt("weekSum7"),
            avgDaily7 = insightsObj.optDouble("avgDaily7", 0.0),
            totalDecks = insightsObj.optInt("totalDecks"),
            learnedDecks = insightsObj.optInt("learnedDecks"),
        ) else run {
            // When insights are missing they are rebuilt from the lists above. This needs heatmap
            // and weekly in the response; without them the counts fall to 0. totalDecks and
            // learnedDecks keep their defaults.
            val last30 = activityDays.takeLast(30)
            val best = activityDays.maxByOrNull { it.unique }
            val thisWeek = activityWeeks.lastOrNull()?.unique ?: 0
            // The second-to-last week is taken as last week. With fewer than two weeks this is 0.
            val lastWeek = if (activityWeeks.size >= 2) activityWeeks[activityWeeks.size - 2].unique else 0
            val weekSum = week.sumOf { it.unique }
            StatsInsights(
                activeDays30 = last30.count { it.unique > 0 },
                bestDayUnique = best?.takeIf { it.unique > 0 }?.unique ?: 0,
                bestDayDate = best?.takeIf { it.unique > 0 }?.date ?: "",
                thisWeekUnique = thisWeek,
                lastWeekUnique = lastWeek,
                weekSum7 = weekSum,
                avgDaily7 = kotlin.math.round((weekSum / 7.0) * 10.0) / 10.0,
            )
        }

        val deckProgress = if (data.has("deckProgress")) data.objects("deckProgress").map {
            DeckProgressItem(
                id = it.optString("id"),
                name = it.optString("name"),
                category = it.optString("category"),
                learned = it.optInt("learned"),
                total = it.optInt("total"),
            )
        } else emptyList()

        return LearningStats(
            total = data.getInt("total"),
            learned = data.getInt("learned"),
            today = data.getInt("today"),
            attempts = data.getInt("attempts"),
            streak = data.getInt("streak"),
            scopeLearned = scope.getInt("learned"),
            scopeTotal = scope.getInt("total"),
            due = scope.getInt("due"),
            week = week,
            journey = data.objects("journey").map { JourneyStage(it.getString("name"), it.getInt("required"), it.getBoolean("reached")) },
            history = data.objects("history").map { LearningHistory(it.getString("front"), it.getString("deck"), it.getLong("at"), it.getString("rating")) },
            retention = data.optInt("retention"),
            mature = data.optInt("mature"),
            activityDays = activityDays,
            activityWeeks = activityWeeks,
            mastery = mastery,
            insights = insights,
            deckProgress = deckProgress,
        )
    }

    /**
     * Returns null when no round is stored for this deck and mode pair.
     */
    suspend fun challengeRound(base: String, owner: String, deck: String, mode: String): ChallengePage? =
        withContext(Dispatchers.IO) { rounds.round(base, owner, ChallengeRoundCodec.key(deck, mode)) }?.let { ChallengeRoundCodec.decode(it, deck, mode) }

}
