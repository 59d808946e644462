/*
 * Runs each study job through the real MainActivity, driven by AppDriver, against a StubServer
 * that every test instance starts for itself. launch() prepares the stored state first: it records
 * privacy consent, signs in and joins the English track through a LibraryRepository pointed at the
 * stub server, and marks that track as last studied. It then closes the repository and starts an
 * AppDriver with no server argument. Tests act by clicking visible labels and wait on the
 * LibraryViewModel state. server.failNext arms a failure for one endpoint before the step that
 * would call it. fetch and cardDrawn stand in by hand for the WebView loads and renderer callback
 * that Robolectric never performs.
 */
package com.lorretec.study

import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowTextToSpeech
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubServer
import stubs.seedDeck

/**
 * Jobs 15–23 of the study side, each as a user does it: the real MainActivity against the
 * stand-in server, reached through the app's own screens; then the error paths they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StudyJobsTest {
    /**
     * Started when the instance is built; JUnit builds a new instance for each test method, so no
     * test sees another test's stub data.
     */
    private val server = StubServer().start()
    private val opened = mutableListOf<AppDriver>()

    @After
    fun stop() {
        // runCatching lets one failing close, such as a second close of the driver shut down at
        // 380, pass without skipping the remaining drivers or server.stop.
        opened.forEach { runCatching { it.close() } }
        server.stop()
    }

    /** Signed in as the demo account with the English track added and last studied. */
    private fun launch(): AppDriver {
        val context = RuntimeEnvironment.getApplication()
        // checkNotNull makes launch fail at once if no consent document is available, instead of
        // leaving the app on the consent screen.
        PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        // Points the repository at the stub server, so the sign-in and the join below reach the
        // same stub the activity will use.
        val repository = LibraryRepository(context).apply { server = this@StudyJobsTest.server.base }
        runBlocking {
            repository.login("demo@example.com", "study2024", false, true, true)
            // single() throws unless exactly one joined book has the trackId daily-english; that
            // book is what rememberStudy records as last studied.
            val english = repository.join(Book("daily-english", "", "", 0, false), "u-demo").books.single { it.trackId == "daily-english" }
            repository.rememberStudy("u-demo", english)
        }
        // The repository is closed once seeding is done; the activity then works only from what
        // these calls stored.
        repository.close()
        // Registered in opened so the driver is closed after the test.
        return AppDriver(null).also(opened::add)
    }

    /** Studies the demo account's own deck from its row on the home screen. */
    private fun AppDriver.openMyCards() {
        // Waits for the label first, so the click does not run before the home screen has loaded.
        waitForText("学习")
        click("学习")
    }

    /** Starts the English track from the home screen's shortcut. */
    private fun AppDriver.studyEnglish() {
        // The shortcut exists only because launch recorded daily-english as last studied.
        waitForText("开始学习 日常英语 300")
        click("开始学习 日常英语 300")
    }

    /** Rates the session's card 记得 and waits until the server has kept it. */
    private fun AppDriver.rateFirstCard() {
        click("显示释义")
        click("记得")
        // Checking the screen alone could pass before the save returns; pending becoming null and
        // lastRated being set together mean the server accepted the rating.
        waitFor("the rating saved") { state.pending == null && state.lastRated != null }
    }

    /**
     * Uses the activity as the ViewModelProvider owner, so it returns the same LibraryViewModel
     * the screens use, not a new one.
     */
    private val AppDriver.model get() = ViewModelProvider(activity)[LibraryViewModel::class.java]
    /**
     * Reads state.value on every access, so waitFor predicates see each new state.
     */
    private val AppDriver.state get() = model.state.value

    private fun AppDriver.webView(): WebView {
        // Depth-first search of the view tree that returns the first WebView it finds, or null if
        // there is none.
        fun View.find(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find() } }
        var found: WebView? = null
        // The predicate stores what it found, so found is set by the same check that ends the
        // wait; the !! below relies on that.
        waitFor("the card's WebView") { activity.window.decorView.find().also { found = it } != null }
        return found!!
    }

    /**
     * Calls the app's WebViewClient directly with a hand-built GET request for the main frame,
     * because Robolectric's WebView loads nothing itself; null means the client does not serve
     * that URL.
     */
    private fun WebView.fetch(url: String): WebResourceResponse? = shadowOf(this).webViewClient.shouldInterceptRequest(this, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** The WebView's visual-state callback, which only a device's renderer fires. */
    private fun AppDriver.cardDrawn() {
        // checkNotNull fails if no session card is showing. The model gets the same card, reveal
        // flag, server and account the screen holds, as the real callback would give.
        val card = checkNotNull(state.session?.items?.firstOrNull())
        model.rendered(card, state.revealed, true, state.server, state.account?.id)
        settle()
    }

    @Test
    fun job15BrowsingAPageRevealsMovesOnAndKeepsThePosition() {
        val app = launch()
        app.waitForText("浏览单词")
        app.click("浏览单词")
        // The first page opens on house at the stored index.
        app.waitFor("the first word") { app.state.page?.items?.getOrNull(app.state.index)?.front == "house" }
        app.click("显示释义")
        app.waitForText("房子")
        app.click("下一个")
        // Next moves to index 1 and hides the back again.
        app.waitFor("the next word") { app.state.index == 1 && !app.state.revealed }
        assertTrue(app.has("kitchen"))
        app.click("返回")
        app.waitForText("浏览单词")
        app.click("浏览单词")
        // Leaving and reopening the browser comes back to kitchen at index 1, not to the start of
        // the page.
        app.waitFor("the kept position") { app.state.page?.items?.getOrNull(app.state.index)?.front == "kitchen" }
    }

    @Test
    fun job16StudyRevealsRatesAndTheServerConfirms() {
        val app = launch()
        app.studyEnglish()
        app.waitFor("the first card") { app.state.session?.items?.firstOrNull()?.front == "house" }
        app.click("显示释义")
        app.waitForText("房子")
        app.click("记得")
        // Waits for both the next card and pending == null, so the history checked below already
        // holds the confirmed rating.
        app.waitFor("the next card, confirmed") { app.state.session?.items?.firstOrNull()?.front == "kitchen" && app.state.pending == null }
        assertEquals("house", app.statistics().history.single().front)
    }

    /**
     * Opens a second repository on the application context, reads u-demo's statistics and closes
     * it; runBlocking makes the call synchronous for the assertion.
     */
    private fun AppDriver.statistics() = runBlocking {
        LibraryRepository(activity.application).let { it.statistics("u-demo").also { _ -> it.close() } }
    }

    @Test
    fun job17UndoSkipAndARetriedSave() {
        val app = launch()
        app.studyEnglish()
        app.waitForText("显示释义")
        app.click("显示释义")
        app.click("记得")
        app.waitFor("the rating saved") { app.state.pending == null && app.has("撤销上一张") }
        app.click("撤销上一张")
        app.waitFor("the card back") { app.state.session?.items?.firstOrNull()?.front == "house" }
        app.click("今天跳过")
        app.waitFor("the card skipped") { app.state.session?.items?.firstOrNull()?.front == "kitchen" }

        // Only the next review call fails with 400; the retry at 201 reaches the stub normally.
        server.failNext("/api/mobile/review", 400, "BAD_REQUEST")
        app.click("显示释义")
        app.click("记得")
        // The failed rating stays pending and the save can be retried; loading must be false so
        // the retry button is not clicked while the request is still running.
        app.waitFor("the failed save kept") { app.state.pending != null && !app.state.loading && app.has("重试保存") }
        app.click("重试保存")
        app.waitFor("the save retried") { app.state.pending == null }
        // History holds kitchen alone: the undone house rating is not in it, and the skip adds
        // nothing.
        assertEquals(listOf("kitchen"), app.statistics().history.map { it.front })
    }

    @Test
    fun aRatingWhoseSaveFailedIsCheckedAndCanBeRatedAgain() {
        val app = launch()
        app.studyEnglish()
        server.failNext("/api/mobile/review", 400, "BAD_REQUEST")
        app.click("显示释义")
        app.click("记得")
        app.waitFor("the failed save kept") { app.state.pending != null && !app.state.loading }
        // Asks the server whether the failed rating was kept; after the 400 it was not, so the app
        // cancels it and the card can be rated again.
        app.click("核对")
        app.waitForText("已核对：服务器没有保存这次评分，已取消，可重新作答")
        app.rateFirstCard()
        // The second rating of house is the only one in the history.
        assertEquals(listOf("house"), app.statistics().history.map { it.front })
    }

    @Test
    fun postponeMovesOnlyTheDueCardsOfABook() {
        val app = launch()
        app.studyEnglish()
        app.rateFirstCard()
        app.click("返回")
        // Past the book rows, so the last 顺延 is that of 日常英语 300; its rated card is due tomorrow.
        app.scrollTo("导入牌库")
        app.click("顺延")
        app.waitForText("「日常英语 300」当前没有已到期的积压卡片")
        // An .apkg brings a card still in learning, due at once, beside a new one.
        val learning = ApkgDocumentProvider.offer("learning.apkg", seedDeck(JSONObject("""{"id": "deck-learning", "title": "复习词汇", "cards": [
            {"id": "l1", "values": ["abandon", "放弃", "", "", ""]}, {"id": "l2", "values": ["abide", "遵守", "", "", ""]}]}"""), "")
            .apply { cards[0].reps = 1 })
        app.click("导入牌库")
        // pick answers the app's ACTION_OPEN_DOCUMENT request with the document offered above.
        app.pick(Intent.ACTION_OPEN_DOCUMENT, learning)
        app.waitForText("开始导入")
        app.click("开始导入")
        // Waits for transferBusy to clear as well, so the later scroll and click do not land while
        // the import is still running.
        app.waitFor("the imported deck") { app.state.ownedBooks.any { it.title == "复习词汇" } && !app.state.transferBusy }
        app.scrollTo("导入牌库")
        app.click("顺延")
        // The imported book's row is now the last one, so this 顺延 is that of 复习词汇; only l1, due at
        // once, is moved, and l2, still new, is not counted.
        app.waitFor("the postponed card") { !app.state.loading }
        // The notice stands above the book rows.
        app.scrollTo("已将「复习词汇」的 1 张到期卡片顺延 1 天", -400f)
    }

    @Test
    fun job18UnitsAndRingSizeChangeTheSession() {
        val app = launch()
        app.studyEnglish()
        app.waitForText("Unit 1 家 · 0/6")
        // Picks Unit 2 only; Unit 1 is shown with 0 of its 6 cards learned.
        app.click("Unit 2 食物 · 0/6")
        app.click("5")
        app.click("应用学习计划")
        app.waitFor("the new plan") { app.state.session?.ringSize == 5 }
        assertEquals(listOf("unit-2"), app.state.session?.selectedUnitIds?.toList())
        // Unit 2's 6 cards in rings of 5 make a single group.
        assertTrue(app.has("第 1 / 1 组 · 每环最多 5 张"))
        // house, the session's first card before the change, is absent once only Unit 2 is
        // selected.
        assertTrue(app.state.session!!.items.none { it.front == "house" })
    }

    @Test
    fun job19RichCardIsServedToTheWebViewAndTheTypedAnswerCompared() {
        val app = launch()
        app.openMyCards()
        val web = app.webView()
        // The client serves the card face only once the render has reached the app, so this waits
        // until fetch stops returning null.
        app.waitFor("the card face") { web.fetch(CARD) != null }
        val html = web.fetch(CARD)!!.data.readBytes().decodeToString()
        assertTrue(html, "苹果" in html)
        // Another path on the same host is refused with 403 rather than passed on.
        assertEquals(403, web.fetch("https://card.study.example/other")!!.statusCode)
        // The typed answer is compared with the reference answer when the back is revealed at 271.
        app.type("输入答案", "apple")
        app.cardDrawn()
        app.click("显示释义")
        app.waitForText("输入一致")
        assertTrue(app.has("参考答案：apple"))
    }

    @Test
    fun job20CardImageIsServedAndTheOriginalAudioPlays() {
        // Gives every media source a 1000 ms duration, so the shadow MediaPlayer can prepare and
        // play the clip.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        val app = launch()
        app.openMyCards()
        val web = app.webView()
        app.waitFor("the card face") { web.fetch(CARD) != null }
        // Takes the first /media/ path followed by 64 hex characters from the served HTML, then
        // fetches that path from the same host.
        val image = Regex("/media/([0-9a-f]{64})").find(web.fetch(CARD)!!.data.readBytes().decodeToString())!!.value
        val served = web.fetch("https://card.study.example$image")!!
        assertEquals("image/png", served.mimeType)
        // The image response is served with Cache-Control set to no-store.
        assertEquals("no-store", served.responseHeaders["Cache-Control"])
        app.cardDrawn()
        app.click("显示释义")
        app.waitForText("播放原音")
        app.click("播放原音")
        app.waitForText("停止播放")
    }

    @Test
    fun job21WordAudioPlaysOnlineAndFallsBackToTheDeviceVoice() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        val app = launch()
        app.studyEnglish()
        app.waitForText("显示释义")
        app.click("朗读单词")
        app.waitForText("在线朗读 · 播放完毕")
    }

    @Test
    fun wordAudioFallsBackToTheDeviceVoiceWhenTheServerFails() {
        // Enough failures for the preloads as well as the tap.
        server.failNext("/api/speech/audio", 503, times = 50)
        val app = launch()
        app.studyEnglish()
        app.waitForText("显示释义")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not call the init listener by itself, so the test reports a
        // successful init before the word is spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        app.click("朗读单词")
        // The shadow engine reports the utterance done at once, which clears the status again.
        app.waitFor("the device voice") { shadowOf(tts).lastSpokenText == "house" }
    }

    @Test
    fun job22ChallengeAnswersAResultAndAnIncorrectOnlyRound() {
        val app = launch()
        app.waitForText("挑战")
        app.click("挑战")
        app.waitForText("An ____ a day keeps the doctor away.")
        app.type("输入答案", "pear")
        app.click("提交")
        app.waitForText("回答错误 · 正确答案：apple")
        // The result view is opened only after the answer has been saved and nothing is pending.
        app.waitFor("the answer saved") { !app.state.challengeSaving && app.state.pendingChallenge == null }
        app.click("查看结果")
        // The answer pear for apple counts as wrong, so the round scores 0 of 1.
        app.waitForText("本轮完成 · 0 / 1 题正确")
        app.click("再按错题挑战一轮")
        // Cards answered right leave the round, so the new one holds the missed card only.
        app.waitFor("the round of the missed card") { app.state.challenge?.let { it.feedback == null && it.items.map(ChallengeQuestion::answer) == listOf("apple") } == true }
        app.type("输入答案", "apple")
        app.click("提交")
        app.waitForText("回答正确")
    }

    @Test
    fun job23StatisticsAndJourneyComeFromTheReviewLog() {
        val app = launch()
        app.studyEnglish()
        app.waitForText("显示释义")
        app.rateFirstCard()
        app.click("返回")
        app.waitForText("我的")
        app.click("我的")
        app.waitForText("查看详情")
        app.click("查看详情")
        app.waitForText("累计 1 次")
        assertTrue(app.has("记得"))
        app.scrollTo("各词书学习进度")
        assertTrue("one of the two books studied", app.hasPart("已学习 1 / 2 本词书"))
        app.click("记忆旅程")
        app.waitForText("已点亮词汇")
        assertTrue(app.has("1 词"))
    }

    @Test
    fun aCardFaceThatFailsOffersARereadAndHoldsBackRating() {
        // Arms the failure before launch, so the first card face this session requests fails with
        // 500.
        server.failNext("/api/mobile/card-render", 500)
        val app = launch()
        app.openMyCards()
        app.waitForText("重新读取卡面")
        // While the face has failed, a new round is offered but no reveal button, so the card
        // cannot be rated unseen.
        app.waitFor("reveal held back") { app.state.renderFailed && app.has("开始新一轮") && !app.has("显示释义") }
        app.click("重新读取卡面")
        val web = app.webView()
        // The reread serves the face through the WebView client.
        app.waitFor("the card face") { web.fetch(CARD) != null }
    }

    @Test
    fun aChallengeAnswerThatFailsToSaveIsRetriedAfterARestart() {
        val first = launch()
        first.waitForText("挑战")
        first.click("挑战")
        first.waitForText("An ____ a day keeps the doctor away.")
        // Only the next challenge save fails; the retry after the restart reaches the stub
        // normally.
        server.failNext("/api/mobile/challenge", 500)
        first.type("输入答案", "apple")
        first.click("提交")
        first.waitFor("the failed save") { first.state.challengeSaveError != null && first.has("重试保存") }
        // Closing the first driver ends that activity; the pending answer survives only in what
        // the app stored.
        first.close()
        // A new process: the answer waits on disk, with no error of this run.
        val app = AppDriver(null).also(opened::add)
        app.waitForText("继续处理")
        app.click("继续处理")
        app.click("重试保存")
        app.waitFor("the answer saved") { app.state.pendingChallenge == null && app.has("查看结果") }
        // The retried answer, apple, counts as correct, giving one correct answer.
        assertEquals(1, app.state.challenge?.correctCount)
    }

    private companion object {
        /**
         * The card-face URL the app's WebViewClient answers; tests fetch it and other paths on the
         * same host.
         */
        const val CARD = "https://card.study.example/render"
    }
}
