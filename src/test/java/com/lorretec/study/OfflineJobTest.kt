package com.lorretec.study

import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Job 29 as a user does it from the settings screen: the real MainActivity against the stand-in
 * server. The offline engine's answers need a WebView that runs JavaScript, which Robolectric's
 * doesn't; the rating it would record is written to the ledger as the engine writes it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class OfflineJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private lateinit var app: AppDriver

    @After
    fun stop() {
        runCatching { app.close() }
        server.stop()
    }

    private val state get() = ViewModelProvider(app.activity)[LibraryViewModel::class.java].state.value

    private fun openPreferences() {
        app.waitFor("the account tab") { !state.loading && app.enabled("我的") }
        app.click("我的")
        app.waitFor("the preferences row") { app.has("偏好") && app.enabled("偏好") }
        app.click("偏好")
        app.waitFor("the preferences") { app.has("检查并上传记录") && !state.loading }
    }

    /** The colour a text on screen is drawn in, as its text layout has it. */
    private fun colorOf(text: String): Color {
        val node = app.nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val layouts = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun job29PackageKeptRatingsQueuedAndUploadedRecoveryFileWritten() {
        PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        app = AppDriver(server.base)
        app.waitForText("登录并同步学习空间 →")
        app.click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
        app.type("邮箱", "demo@example.com")
        app.type("密码", "study2024")
        app.click("登录并同步学习空间 →")
        // The home header says 我的卡片 at once; the books arrive after it.
        app.waitFor("my books") { state.ownedBooks.isNotEmpty() }
        val owner = checkNotNull(state.account).id

        openPreferences()
        app.click("下载我的教材")
        app.waitForText("选择词书")
        app.click("我的卡片")
        app.waitFor("the download") { state.offlineBooks == listOf("deck-mine") }
        app.click("进入离线学习")
        app.waitFor("offline mode") { state.offline }

        // The rating the offline engine records for one card.
        OfflineStore(context).append(state.server, owner, JSONObject().put("id", UUID.randomUUID().toString())
            .put("deckId", "deck-mine").put("cardId", "mine-apple").put("rating", "good").put("at", System.currentTimeMillis()))
        // A failed background upload, as the upload job records it, is shown in the failure colour (the light palette's onCoralContainer).
        LibraryRepository(context).apply { uploadIssue(owner, "网络暂不可用，将自动重试") }.close()
        openPreferences()
        app.waitFor("the pending record") { state.offlineCount == 1 }
        assertEquals(Color(0xFFBE123C), colorOf("网络暂不可用，将自动重试"))
        app.click("首页")
        app.waitForText("网络暂不可用，将自动重试")
        assertEquals("and so on the home screen", Color(0xFFBE123C), colorOf("网络暂不可用，将自动重试"))
        openPreferences()

        app.click("备份待处理记录")
        // The place the user picks, as a document provider hands it over.
        val backup = File(context.filesDir, "backup.json")
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/backup.json")
        shadowOf(context.contentResolver).registerOutputStreamSupplier(picked) { backup.outputStream() }
        app.pick(Intent.ACTION_CREATE_DOCUMENT, picked)
        app.waitFor("the saved backup") { state.recoveryFile == null && backup.length() > 0 }
        assertEquals("mine-apple", JSONObject(backup.readText()).getJSONArray("events").getJSONObject(0).getString("cardId"))

        // Leaving the app with records pending hands them to the background upload; coming back takes them over.
        val jobs = checkNotNull(context.getSystemService(JobScheduler::class.java))
        app.controller.pause().stop()
        assertEquals(listOf(OfflineUploadService::class.java.name), jobs.allPendingJobs.map { it.service.className })
        assertTrue("kept across a restart", jobs.allPendingJobs.single().isPersisted)
        app.controller.start().resume()
        app.settle()
        assertTrue(jobs.allPendingJobs.isEmpty())

        app.click("检查并上传记录")
        app.waitFor("the upload") { !state.offline && !state.loading && state.ownedBooks.isNotEmpty() }
        assertEquals(0, OfflineStore(context).eventCount(state.server, owner))

        openPreferences()
        app.click("删除当前账号的离线下载")
        app.click("删除")
        app.waitFor("the removal") { state.notice == "已删除当前账号的离线下载，服务器记录保留" }
        assertTrue(state.offlineBooks.isEmpty())
        assertEquals("the package and its media are gone", emptyList<String>(), File(context.noBackupFilesDir, "native-offline-v1").list().orEmpty().toList())
    }
}
