/*
 * Drives the real MainActivity through AppDriver against a StubServer seeded with two extra cards,
 * covering card creation, batch entry, deck archiving, quick edit, filtered search, the note
 * editor and .apkg import and export. Each test calls launch, which records privacy consent, signs
 * in through the sign-in screen and waits for the home screen; later steps click and type by
 * visible text. Outcomes are read from LibraryViewModel's state through the activity's
 * ViewModelProvider, and after each test every driver is closed and the server stopped.
 */
package com.lorretec.study

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer
import stubs.readApkg
import stubs.seedDeck

/**
 * Jobs 24–28 (custom cards, filtered search, the note editor, .apkg import and export), each as a
 * user does it: the real MainActivity against the stand-in server, through the app's own screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class EditorJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Seeds from seed.json, then appends pear (tagged fruit) and bread (tagged food) to the first
     * deck of the first account; the tests count on this, since tag:fruit finds two cards and the
     * export holds three.
     */
    private val server = StubServer(
        JSONObject(StubServer::class.java.getResource("/seed.json")!!.readText()).apply {
            // Two more cards in the demo account's own deck, one of them tagged like the first.
            getJSONArray("accounts").getJSONObject(0).getJSONArray("decks").getJSONObject(0).getJSONArray("cards")
                .put(JSONObject("""{"id": "mine-pear", "values": ["pear", "梨", "", "", ""], "tags": "fruit"}"""))
                .put(JSONObject("""{"id": "mine-bread", "values": ["bread", "面包", "", "", ""], "tags": "food"}"""))
        },
    ).start()
    /**
     * Every driver that launch opens is kept here so stop can close it.
     */
    private val opened = mutableListOf<AppDriver>()

    @After
    fun stop() {
        // runCatching keeps one failing close from skipping the other drivers and server.stop.
        opened.forEach { runCatching { it.close() } }
        server.stop()
    }

    private fun launch(): AppDriver {
        // checkNotNull fails the test at once if PrivacyConsent.document returns null.
        PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        return AppDriver(server.base).also(opened::add).apply {
            waitForText("登录并同步学习空间 →")
            // The age and agreement checkbox is ticked before the sign-in button is pressed.
            click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
            type("邮箱", "demo@example.com")
            type("密码", "study2024")
            click("登录并同步学习空间 →")
            waitForText("我的卡片")
        }
    }

    /**
     * ViewModelProvider on the activity hands back the same LibraryViewModel the screens use, so
     * state reflects what the user sees.
     */
    private val AppDriver.model get() = ViewModelProvider(activity)[LibraryViewModel::class.java]
    private val AppDriver.state get() = model.state.value
    private fun AppDriver.idle() = waitFor("the server's answer") { !state.loading && !state.transferBusy }

    @Test
    fun job24CustomCardsComeWithTheDictionaryInBatchesAndDecksAreArchived() {
        // commit writes synchronously, so the batchImport flag is stored before the app launches.
        context.getSharedPreferences("lorretec-plugins", Context.MODE_PRIVATE).edit().putBoolean("batchImport", true).commit()
        val app = launch()
        app.click("＋ 制卡")
        app.type("正面", "bread")
        app.click("查词")
        // The dictionary lookup fills the back, which is checked next by finding its meaning on
        // screen.
        app.waitForText("已查到《日常英语 300》释义")
        assertTrue(app.has("面包"))
        app.type("牌组名称", "生词本")
        app.click("保存卡片")
        app.waitFor("the new deck") { app.state.ownedBooks.any { it.title == "生词本" } }

        app.click("批量")
        // Tab-separated and pipe-separated lines each give a card, while lonely has no back, so
        // two of the three lines are recognised.
        app.type("卡片内容", "pear\t梨\tA pear is sweet.\nplum | 李子\nlonely")
        assertTrue(app.has("已识别 2 张有效卡片"))
        app.click("生词本")
        app.click("写入识词库（2 张）")
        // The deck held bread alone, so adding pear and plum brings it to three.
        app.waitFor("three cards") { app.state.ownedBooks.single { it.title == "生词本" }.count == 3 }

        app.click("移出")
        // The dialog names the deck to be archived, so its title is cut out of the 移出「…」？ text
        // rather than assumed.
        val archived = app.texts().single { it.startsWith("移出「") }.removePrefix("移出「").removeSuffix("」？")
        app.click("确认移出")
        app.waitFor("the deck gone") { app.state.ownedBooks.none { it.title == archived } }
        assertTrue(app.has("已移出「$archived」"))
    }

    @Test
    fun quickEditChangesACardOfOnesOwnBookWhileStudying() {
        context.getSharedPreferences("lorretec-plugins", Context.MODE_PRIVATE).edit().putBoolean("quickEdit", true).commit()
        val app = launch()
        app.click("学习")
        // Waits until apple heads the session, the card about to be edited.
        app.waitFor("the first card") { app.state.session?.items?.firstOrNull()?.front == "apple" }
        app.click("编辑")
        app.type("反面", "红苹果")
        app.click("保存")
        // Waits for the new back text to show up in the running session itself.
        app.waitFor("the session with the new text") { app.state.session?.items?.firstOrNull()?.back == "红苹果" }
    }

    /** Opens the demo account's own deck from its row on the home screen: its pages and their tools. */
    private fun AppDriver.openMyCards() {
        click("我的卡片")
        // Both a loaded page and a finished load are needed before the deck's tools are clicked.
        waitFor("the deck's pages") { state.page != null && !state.loading }
    }

    @Test
    fun job25FilteredSearchShowsTheMatchingCards() {
        val app = launch()
        app.openMyCards()
        app.click("筛选卡片")
        app.type("关键词", "tag:fruit")
        app.click("筛选")
        // Both the query and a total of 2 are awaited: apple and pear carry fruit, while bread
        // only has food.
        app.waitFor("the filtered page") { app.state.filterQuery == "tag:fruit" && app.state.page?.total == 2 }
        assertEquals(listOf("apple", "pear"), app.state.page?.items?.map { it.front })
        assertTrue(app.has("筛选浏览最多100张，不改变复习安排"))
    }

    @Test
    fun job26NoteFieldsTemplatesAndTagsAreEditedPreviewedAndSaved() {
        val app = launch()
        app.openMyCards()
        app.click("编辑笔记")
        app.waitForText("笔记与模板")
        // The seeded note type starts with five fields and one template; saving must leave six and
        // two.
        assertTrue(app.has("5 个字段 · 1 套模板"))
        app.scrollTo("新增字段")
        app.click("新增字段")
        app.scrollTo("新字段6")
        app.type("新字段6", "Mnemonic")
        app.scrollTo("模板", -400f)
        app.click("模板")
        app.scrollTo("新增模板")
        app.click("新增模板")
        app.scrollTo("卡片 2")
        app.type("卡片 2", "Reverse")
        app.scrollTo("标签", -400f)
        app.click("标签")
        // The tag box is found by its current text, fruit, and replaced.
        app.type("fruit", "fruit red")
        app.scrollTo("检查影响")
        app.click("检查影响")
        // hasPart matches a fragment of a longer line; all three of the deck's cards are affected.
        app.waitFor("the impact") { app.hasPart("影响 3 张卡") }
        app.click("确认应用到 AnkiDroid")
        app.click("確定")
        app.waitFor("the saved note, the deck reopened") { app.state.editor == null && app.state.page != null && !app.state.loading }
        app.click("编辑笔记")
        app.waitForText("6 个字段 · 2 套模板")
        val editor = checkNotNull(app.state.editor)
        assertEquals("Mnemonic", editor.fields.last().name)
        assertEquals("Reverse", editor.templates.last().name)
        assertEquals("fruit red", editor.tags)
    }

    @Test
    fun aNoteSaveTheServerRefusesKeepsTheEditorAndItsEdits() {
        val app = launch()
        app.openMyCards()
        app.click("编辑笔记")
        app.click("标签")
        app.type("fruit", "fruit red")
        app.scrollTo("检查影响")
        app.click("检查影响")
        app.click("确认应用到 AnkiDroid")
        // Only the next save answers 409 REVISION_CHANGED, and that one refusal already shows the
        // error, so this save is not retried.
        server.failNext("/api/mobile/anki/schema/save", 409, "REVISION_CHANGED")
        app.click("確定")
        app.waitForText("服务器暂时无法处理（409）")
        // The edited tags survive the failure in the open editor.
        assertEquals("fruit red", app.state.editor?.tags)
    }

    /** A deck of two cards in an .apkg, as the document provider hands it to the app. */
    private fun pickableApkg(): Uri = ApkgDocumentProvider.offer("vocab.apkg", seedDeck(JSONObject("""{"id": "deck-vocab", "title": "考研词汇", "cards": [
        {"id": "v1", "values": ["abandon", "放弃", "", "", ""]}, {"id": "v2", "values": ["abide", "遵守", "", "", ""]}]}"""), ""))

    @Test
    fun job27ApkgFromThePickerIsPreviewedThenInTheLibrary() {
        val app = launch()
        val uri = pickableApkg()
        app.scrollTo("导入牌库")
        app.click("导入牌库")
        app.pick(Intent.ACTION_OPEN_DOCUMENT, uri)
        app.waitForText("APKG 导入预览")
        // The preview counts the two cards that pickableApkg packed.
        assertEquals(2, app.state.importPreview?.cards)
        assertTrue(app.has("张卡片") && app.has("vocab"))
        app.click("开始导入")
        app.waitFor("the imported deck") { app.state.ownedBooks.any { it.title == "考研词汇" && it.count == 2 } }
        // The completion notice reports two cards added and none skipped as duplicates.
        assertTrue(app.has("导入完成：新增 2 张、跳过重复 0 张。"))
    }

    @Test
    fun apkgFromAnotherAppIsOfferedAndADismissedPreviewIsDropped() {
        val app = launch()
        val uri = pickableApkg()
        // newIntent hands the running activity an ACTION_VIEW for the file with the apkg MIME
        // type, as another app opening it would.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.anki.apkg"))
        app.waitForText("打开 APKG 牌组")
        app.waitForText("读取 vocab.apkg 的导入预览。确认导入前，你可以核对牌组和学习进度选项。")
        app.click("读取导入预览")
        app.waitForText("APKG 导入预览")
        app.click("取消导入")
        app.waitFor("the preview gone") { app.state.importPreview == null && !app.has("APKG 导入预览") }
        assertFalse(app.has("打开 APKG 牌组"))
        // The dropped draft is not resumed: importing again asks for a file.
        app.scrollTo("导入牌库")
        app.click("导入牌库")
        // The next activity started for a result must be the document picker, which shows the
        // cancelled draft was not reopened.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app.activity).nextStartedActivityForResult?.intent?.action)
    }

    @Test
    fun job28ExportWritesAValidApkgWhereTheUserChooses() {
        val app = launch()
        app.click("更多")
        app.click("工具与导入导出")
        app.click("导出 APKG")
        app.waitForText("选择保存位置")
        app.click("选择保存位置")
        val chosen = File(context.filesDir, "chosen.apkg")
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/chosen.apkg")
        // The shadow content resolver writes whatever goes to this URI into chosen, so the
        // export's bytes can be read back.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { chosen.outputStream() }
        app.pick(Intent.ACTION_CREATE_DOCUMENT, uri)
        // Done when the saved notice shows and the pending export file is cleared.
        app.waitFor("the saved file") { app.state.notice == "APKG 已保存到所选位置" && app.state.exportFile == null }
        val saved = readApkg(chosen.readBytes(), "chosen.apkg")
        assertEquals(listOf("我的卡片"), saved.decks.map { it.title })
        // The seeded apple comes first, then pear and bread appended to the seed, in that order.
        assertEquals(listOf("apple", "pear", "bread"), saved.decks.single().cards.map { it.values[0] })
    }
}
