package com.lorretec.study

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CancellationException
import java.io.File
import java.util.zip.ZipFile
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
import androidx.compose.ui.semantics.getOrNull
import stubs.StubServer
import stubs.seedDeck
import stubs.writeApkg

/**
 * Jobs 24–28 (custom cards, filtered search, the note editor, .apkg import and export), each as a
 * user does it: the real MainActivity against the stand-in server, through the app's own screens.
 */
@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class EditorJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer(
        JSONObject(StubServer::class.java.getResource("/seed.json")!!.readText()).apply {
            // Two more cards in the demo account's own deck, one of them tagged like the first.
            getJSONArray("accounts").getJSONObject(0).getJSONArray("decks").getJSONObject(0).getJSONArray("cards")
                .put(JSONObject("""{"id": "mine-pear", "values": ["pear", "梨", "", "", ""], "tags": "fruit"}"""))
                .put(JSONObject("""{"id": "mine-bread", "values": ["bread", "面包", "", "", ""], "tags": "food"}"""))
        },
    ).start()
    private val opened = mutableListOf<AppDriver>()

    @After
    fun stop() {
        opened.forEach { runCatching { it.close() } }
        server.stop()
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }

    init {
        // A popup's location poll is an endless frame loop (so are indeterminate indicators); like
        // Compose's own test rule, the windows' recomposers end such loops instead of running them.
        WindowRecomposerPolicy.setFactory { view ->
            view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("endless animation")
            })
        }
    }

    private fun launch(): AppDriver {
        PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        return AppDriver(server.base).also(opened::add).apply {
            waitForText("登录并同步学习空间 →")
            click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
            type("邮箱", "demo@example.com")
            type("密码", "study2024")
            click("登录并同步学习空间 →")
            waitForText("我的卡片")
        }
    }

    private val AppDriver.model get() = ViewModelProvider(activity)[LibraryViewModel::class.java]
    private val AppDriver.state get() = model.state.value
    private fun AppDriver.idle() = waitFor("the server's answer") { !state.loading && !state.transferBusy }

    @Test
    fun job24CustomCardsComeWithTheDictionaryInBatchesAndDecksAreArchived() {
        context.getSharedPreferences("lorretec-plugins", Context.MODE_PRIVATE).edit().putBoolean("batchImport", true).commit()
        val app = launch()
        app.click("＋ 制卡")
        app.type("正面", "bread")
        app.click("查词")
        app.waitForText("已查到《日常英语 300》释义")
        assertTrue(app.has("面包"))
        app.type("牌组名称", "生词本")
        app.click("保存卡片")
        app.waitFor("the new deck") { app.state.ownedBooks.any { it.title == "生词本" } }

        app.click("批量")
        app.type("卡片内容", "pear\t梨\tA pear is sweet.\nplum | 李子\nlonely")
        assertTrue(app.has("已识别 2 张有效卡片"))
        app.click("生词本")
        app.click("写入识词库（2 张）")
        app.waitFor("three cards") { app.state.ownedBooks.single { it.title == "生词本" }.count == 3 }

        app.click("移出")
        val archived = app.texts().single { it.startsWith("移出「") }.removePrefix("移出「").removeSuffix("」？")
        app.click("确认移出")
        app.waitFor("the deck gone") { app.state.ownedBooks.none { it.title == archived } }
        assertTrue(app.has("已移出「$archived」"))
    }
}
