/*
 * Drives the real MainActivity through AppDriver against a StubServer, one test per user job.
 * Controls are found by their on-screen text, and tests wait on LibraryViewModel's state. launch
 * records privacy consent first unless asked not to. Each driver goes on a list that the After
 * hook closes before stopping the server. Extension helpers wrap the shared flows: password
 * sign-in, code sign-in with a captcha read from the server's SVG, and opening the rights screen.
 * Several tests close the app and launch again to check what was stored on the device rather than
 * only held in state.
 */
package com.lorretec.study

import androidx.lifecycle.ViewModelProvider
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.core.view.WindowCompat
import java.io.File
import java.util.Base64
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Config
import stubs.StubServer

/**
 * Jobs 1–14 of the shell, each as a user does it: the real MainActivity against the stand-in
 * server, reached through the app's own screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ShellJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    /**
     * Every driver opened is kept here, including ones a test closes itself, so a failing test
     * still leaves none running.
     */
    private val opened = mutableListOf<AppDriver>()

    @After
    fun stop() {
        // runCatching keeps one driver's failure to close from skipping the later drivers or the
        // server stop.
        opened.forEach { runCatching { it.close() } }
        server.stop()
    }

    private fun launch(consented: Boolean = true): AppDriver {
        // Recording the bundled document's revision skips the consent screen; pass false to see
        // that screen.
        if (consented) PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        return AppDriver(server.base).also(opened::add)
    }

    /**
     * Reads the view model from the driver's own activity, so each driver sees its own state.
     */
    private val AppDriver.state get() = ViewModelProvider(activity)[LibraryViewModel::class.java].state.value

    /**
     * Waits for the sign-in screen, ticks the age and agreement box, fills both fields and
     * submits. The defaults are the account the server signs in.
     */
    private fun AppDriver.signIn(email: String = "demo@example.com", password: String = "study2024") {
        waitForText("登录并同步学习空间 →")
        click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
        type("邮箱", email)
        type("密码", password)
        click("登录并同步学习空间 →")
    }


    /** Reads the captcha the way a person does: the digits drawn in the server's SVG. */
    private fun AppDriver.captchaAnswer(): String {
        // The captcha image is a data URL; the part after base64, decodes to SVG markup.
        val image = checkNotNull(state.captcha).image.substringAfter("base64,")
        val svg = String(Base64.getDecoder().decode(image))
        // Joins the content of every text element in document order into one answer string.
        return Regex("<text[^>]*>([^<]*)</text>").findAll(svg).joinToString("") { it.groupValues[1] }
    }

    /** Registers (or signs in) by e-mail code: captcha, code from the mail, verify. */
    private fun AppDriver.codeSignIn(email: String) {
        waitForText("验证码登录 / 注册")
        click("验证码登录 / 注册")
        click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
        type("邮箱", email)
        click("获取图形码")
        // The captcha is ready once state holds it and its refresh control is shown.
        waitFor("the captcha") { state.captcha != null && has("换一张") }
        type("算术验证码（区分大小写）", captchaAnswer())
        click("发送验证码")
        // Waits until StubServer has recorded a mail for the address, then types the code it
        // holds.
        waitFor("the mail") { server.mail.sent[email] != null }
        type("6 位邮箱验证码", server.mail.sent.getValue(email))
        click("验证并登录")
    }

    @Test
    fun job1ConsentGatesTheAppUntilAcceptedAndIsRemembered() {
        // Without recorded consent the consent screen appears. Declining finishes the activity and
        // records nothing.
        val first = launch(consented = false)
        first.waitForText("同意并继续")
        first.click("不同意并退出")
        assertTrue("declining leaves the app", first.activity.isFinishing)
        assertFalse(PrivacyConsent.accepted(context))

        val second = launch(consented = false)
        second.waitForText("同意并继续")
        second.click("同意并继续")
        second.waitForText("登录并同步学习空间 →")
        assertTrue("the accepted revision is recorded", PrivacyConsent.accepted(context))

        // After acceptance, the third launch goes straight to sign-in without the consent screen.
        val third = launch(consented = false)
        third.waitForText("登录并同步学习空间 →")
        assertFalse(third.has("同意并继续"))
    }

    @Test
    fun job2PasswordSignInOpensHomeAndAWrongPasswordShowsTheServersError() {
        val app = launch()
        app.signIn(password = "wrong-pass1")
        // Waits for both an error and the end of loading, so the text checked is the server's
        // final answer.
        app.waitFor("the server's error") { app.state.error != null && !app.state.loading }
        assertTrue(app.has(app.state.error!!))
        assertEquals(null, app.state.account)

        // Correcting the password on the same screen signs in without relaunching.
        app.type("密码", "study2024")
        app.click("登录并同步学习空间 →")
        app.waitForText("我的卡片")
        assertEquals("demo@example.com", app.state.account?.email)
    }

    @Test
    fun job3CodeSignInTakesTheCaptchaCountsDownAndSignsIn() {
        val app = launch()
        app.waitForText("验证码登录 / 注册")
        app.click("验证码登录 / 注册")
        app.click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
        app.type("邮箱", "new@example.com")
        // Send stays disabled until a captcha has been fetched.
        assertFalse("no send without a captcha", app.enabled("发送验证码"))
        app.click("获取图形码")
        app.waitFor("the captcha") { app.state.captcha != null }
        // A wrong answer makes the send fail with an error, and the captcha is cleared from state.
        app.type("算术验证码（区分大小写）", "00000")
        app.click("发送验证码")
        app.waitForText("图形验证码不正确，请换一张")
        assertEquals("a failed send uses the captcha up", null, app.state.captcha)

        app.click("获取图形码")
        app.waitFor("a new captcha") { app.state.captcha != null }
        app.type("算术验证码（区分大小写）", app.captchaAnswer())
        app.click("发送验证码")
        // After a successful send, the resend control shows a countdown in seconds.
        app.waitFor("the countdown") { app.texts().any { it.matches(Regex("\\d+秒后重发")) } }
        app.type("6 位邮箱验证码", server.mail.sent.getValue("new@example.com"))
        app.click("验证并登录")
        app.waitFor("the new account") { app.state.account?.email == "new@example.com" }
        // An account made by code has no password yet, so the app prompts for one.
        app.waitForText("邮箱已验证，请先设置登录密码。")
    }

    @Test
    fun job4PasswordSetAfterCodeSignInEndsTheSetupPrompt() {
        val app = launch()
        app.codeSignIn("fresh@example.com")
        app.waitForText("去设置密码")
        app.click("去设置密码")
        app.waitForText("设置登录密码")
        // Two different passwords are refused on the device before any request is sent.
        app.type("新密码（8–128 位，含字母和数字）", "abcdefg1")
        app.type("再次输入新密码", "abcdefg2")
        app.click("保存密码")
        assertTrue("the rule is checked before the server", app.has("两次输入的密码不一致"))
        app.type("再次输入新密码", "abcdefg1")
        app.click("保存密码")
        // passwordSetupRequired turning false closes both the dialog and the prompt.
        app.waitFor("the saved password") { app.state.account?.passwordSetupRequired == false }
        app.waitFor("the dialog to close") { !app.has("设置登录密码") && !app.has("去设置密码") }
        // The new account's first step after its password is choosing a language.
        app.waitForText("你想先学哪种语言？")
    }

    @Test
    fun job6LanguageOnboardingIsShownOnceAndFiltersTheLibrary() {
        val app = launch()
        app.waitForText("免登录，先体验游客模式 →")
        // A guest on a fresh device is asked for a language first.
        app.click("免登录，先体验游客模式 →")
        app.waitForText("你想先学哪种语言？")
        app.click("日语")
        app.click("选好了，开始探索 日语")
        // The chosen language filters the library: one book shows and the other does not.
        app.waitForText("旅行日语")
        assertFalse("the library starts filtered by the chosen language", app.has("日常英语 300"))
        app.close()

        // This launch skips the question, so the choice was stored on the device.
        val again = launch()
        again.waitForText("免登录，先体验游客模式 →")
        again.click("免登录，先体验游客模式 →")
        again.waitFor("the guest library") { again.has("词书广场") }
        assertFalse("stored as done", again.has("你想先学哪种语言？"))
    }

    @Test
    fun job5GuestSeesTheCatalogueFiltersItAndOpensABooksDetail() {
        val app = launch()
        app.waitForText("免登录，先体验游客模式 →")
        app.click("免登录，先体验游客模式 →")
        // Skipping the language question leaves the library unfiltered, so both books show.
        app.waitForText("先看看，稍后再选")
        app.click("先看看，稍后再选")
        app.waitForText("日常英语 300")
        assertTrue(app.has("旅行日语"))
        // The language chosen in the filter sheet narrows the list once applied.
        app.click("筛选")
        app.waitForText("筛选与排序")
        app.click("日语")
        app.click("应用")
        app.waitFor("the filtered list") { !app.has("日常英语 300") && app.has("旅行日语") }
        // Opening a book shows its detail page with its description.
        app.click("旅行日语")
        app.waitForText("关于这本词书")
        assertTrue(app.has("旅行中用得上的日语词。"))
    }

    @Test
    fun job7AnotherServerAddressTakesTheFollowingCalls() {
        // A second StubServer gives the app another address, and the finally stops it even if the
        // test fails.
        val other = StubServer().start()
        try {
            val app = launch()
            app.waitForText("服务器地址")
            // Plain http is taken only on this device's loopback address.
            app.type("服务器地址", "http://example.com")
            app.click("连接")
            // The plain-http address is refused with an error, and the first server stays in use.
            app.waitForText("服务器地址不正确，请输入 https:// 开头的地址")
            assertEquals(server.base, app.state.server)
            app.type("服务器地址", other.base)
            app.click("连接")
            app.waitFor("the new server") { app.state.server == other.base }
            // Stopping the first server proves sign-in reaches the new one. A new repository reads
            // that address back, so it was stored.
            server.stop()
            app.signIn()
            app.waitFor("signing in at the new server") { app.state.account != null }
            assertEquals(other.base, LibraryRepository(context).server)
        } finally {
            other.stop()
        }
    }

    @Test
    fun job8SignOutReturnsToSignInAndClearsTheSession() {
        val app = launch()
        app.signIn()
        app.waitForText("我的卡片")
        app.click("设置")
        app.waitForText("退出登录")
        // The first click opens a confirmation, and the second confirms it.
        app.click("退出登录")
        app.click("退出登录")
        app.waitForText("登录并同步学习空间 →")
        assertEquals(null, app.state.account)
        app.close()

        // The relaunch shows sign-in with no account, so the session was removed from storage, not
        // just from state.
        val again = launch()
        again.waitForText("登录并同步学习空间 →")
        assertEquals("the session is not restored", null, again.state.account)
    }

    @Test
    fun job9HomeListsOwnBooksAndAnAddedPublicBookJoinsThem() {
        val app = launch()
        app.signIn()
        app.waitForText("继续学习")
        // The demo account starts with one book and no learned words.
        assertTrue(app.has("已学 0 / 1 词"))
        app.click("探索广场")
        app.waitForText("日常英语 300")
        app.click("日常英语 300")
        app.waitForText("加入我的词书 →")
        app.click("加入我的词书 →")
        // Joining the public book brings the owned books to two.
        app.waitFor("the joined book") { app.state.ownedBooks.size == 2 }
        app.waitForText("开始学习 →")
        app.click("首页")
        app.waitForText("切换词书")
        app.scrollTo("日常英语 300")
        app.click("切换词书")
        app.waitForText("切换正在学习的词书")
        app.click("日常英语 300")
        app.waitFor("the switched book") { !app.has("切换正在学习的词书") }
        // In screen order, the title right after the continue heading names the book being
        // continued.
        assertTrue("the book to continue is the chosen one", app.texts().indexOf("继续学习") + 1 == app.texts().indexOf("日常英语 300"))
        // The pick outlives home: an opened book and back keep it.
        app.click("浏览单词")
        app.waitFor("the opened book") { app.state.selected != null }
        app.click("返回")
        app.waitForText("继续学习")
        assertEquals("日常英语 300", app.texts()[app.texts().indexOf("继续学习") + 1])
    }

    @Test
    fun job10ProfileAndDailyGoalAreSavedAndShown() {
        val app = launch()
        app.signIn()
        app.waitForText("我的卡片")
        app.click("我的")
        app.waitForText("个人资料")
        app.click("个人资料")
        app.type("昵称", "小明")
        app.click("保存")
        app.waitForText("小明")
        app.click("每日小目标")
        app.click("20")
        app.click("保存")
        app.waitForText("每天练习 20 张不同卡片")
        app.close()

        val again = launch()
        // A fresh launch loads both the name and the goal, so both were stored.
        again.waitFor("the saved goal") { again.state.goal == 20 && again.state.profile?.name == "小明" }
    }

    /**
     * Signs in and opens the rights screen from settings.
     */
    private fun AppDriver.openRights() {
        signIn()
        waitForText("我的卡片")
        click("设置")
        click("查看隐私政策与账号权利 ›")
        waitForText("隐私与账号权利")
    }

    @Test
    fun job11RightsRequestsAreListedWithTheirStatusAndCanBeWithdrawn() {
        val app = launch()
        app.openRights()
        // The policy revision shown is the one StubServer serves.
        app.waitForText("政策版本：2025-01-stand-in")
        app.click("隐私概要")
        app.waitForText("收集的信息")
        // Submits a request with a note and waits for the status the server returns for it.
        app.type("这里写下说明（可留空）", "界面清晰，很好用")
        app.click("提交申请")
        app.waitForText("处理中：received")
        // A deletion request awaits manual handling and can be withdrawn, which keeps the account
        // and its data.
        app.click("申请删除个人数据")
        app.click("提交申请")
        app.waitForText("待人工处理，尚未执行")
        app.click("撤回申请")
        app.waitForText("已撤回")
        assertTrue(app.has("撤回结果已确认；账号和学习数据保留。"))
        // Tapping the transfer toggle flips its label and sets the account's transferConsent to
        // false.
        app.click("跨域转账允许")
        app.waitForText("跨域转账拒绝")
        assertEquals(false, app.state.account?.transferConsent)
    }

    @Test
    fun job11ClosureSignsOutAndASecondSignInCanWithdrawIt() {
        val app = launch()
        app.openRights()
        // A closure request needs a second confirmation, and confirming signs the user out.
        app.click("申请注销账号")
        app.click("提交申请")
        app.waitForText("提交账号注销权益？")
        app.click("确认提交")
        app.waitFor("the closed session") { app.state.account == null }
        app.signIn()
        // Signing in again is refused with an offer to withdraw the closure.
        app.waitFor("the closure refusal") { app.state.closureCanWithdraw }
        app.click("撤回注销申请")
        // Withdrawing asks for the password again, and submitting signs in.
        assertTrue(app.has("请再次输入密码并登录，以撤回注销。"))
        app.click("登录并同步学习空间 →")
        app.waitForText("我的卡片")
        assertEquals("demo@example.com", app.state.account?.email)
    }

    @Test
    fun job12SettingsAreStoredAndAppliedAndTheMediaCacheCleared() {
        // A 2 × 1,048,576-byte file under card-media-v1 is what the storage screen later reports
        // as 2.0 MB.
        File(context.cacheDir, "card-media-v1/scope/" + "a".repeat(64)).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(2 * 1_048_576))
        val app = launch()
        app.signIn()
        app.waitForText("我的卡片")
        app.click("我的")
        app.click("偏好")
        app.waitForText("外观与视觉动效")
        app.click("深色")
        // Choosing dark sets the theme in state, and the system bars stop using the light
        // appearance.
        app.waitFor("the dark theme") { app.state.preferences.theme == "dark" }
        assertFalse("dark bars follow", WindowCompat.getInsetsController(app.activity.window, app.activity.window.decorView).isAppearanceLightStatusBars)
        app.click("显示普通词卡配图")
        app.scrollTo("所有网络")
        app.click("所有网络")
        app.scrollTo("联网自动上传记录")
        app.click("联网自动上传记录")
        // The image, network and auto-upload clicks together give exactly this preferences value.
        app.waitFor("the stored choices") { app.state.preferences == NativePreferences(images = false, audio = "all", theme = "dark", autoUpload = false) }
        app.close()

        val again = launch()
        again.waitFor("the stored preferences") { again.state.preferences.theme == "dark" && !again.state.preferences.images }
        again.click("设置")
        again.click("存储与版本更新")
        // The file written before launch is counted; clearing and confirming brings the figure to
        // 0.0 MB.
        again.waitForText("可清理媒体缓存：2.0 MB")
        again.click("清理缓存")
        again.click("清除")
        again.waitForText("可清理媒体缓存：0.0 MB")
    }

    @Test
    fun job13UpdateIsOfferedOnlyWhenItCanBeInstalled() {
        val app = launch()
        app.signIn()
        app.waitForText("我的卡片")
        app.click("设置")
        app.click("存储与版本更新")
        app.click("检查版本")
        // With the default StubServer the release is reported but refused for lack of a verified
        // download, and no update button is offered.
        app.waitForText("发现新版本：1.1.8")
        assertTrue("no verified download: refused", app.has("请到拾忆官网下载对应版本。"))
        assertFalse("nothing offered unasked", app.has("立即更新"))
        app.close()

        // A 4,096-byte file, where byte i is i cut to a byte, is served as the release so the
        // update can be offered.
        val apk = File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val releasing = StubServer(apk = apk).start()
        try {
            // This launch shows the offer without signing in.
            val offered = AppDriver(releasing.base).also(opened::add)
            offered.waitForText("发现新版本 v1.1.8")
            offered.click("立即更新")
            // The app lacks permission to install, so it asks for it and starts the settings
            // screen checked next.
            offered.waitForText("请允许拾忆安装更新，返回后再点一次「立即更新」。")
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(offered.activity).nextStartedActivity.action)
            // Dismissing stores the version, so the next launch does not offer it again.
            offered.click("稍后")
            offered.close()
            val later = AppDriver(releasing.base).also(opened::add)
            later.waitFor("the release check") { later.state.release != null }
            assertFalse("a dismissed version is not offered again", later.has("发现新版本 v1.1.8"))
        } finally {
            releasing.stop()
        }
    }

    @Test
    fun aRestoreThatGetsNoAnswerIsCancelledAndTheKeptSessionReconnects() {
        val first = launch()
        first.signIn()
        first.waitForText("我的卡片")
        first.close()
        // The next start's restore of the stored session gets no answer until the test lets it go.
        val held = CountDownLatch(1)
        // The next status request blocks on the latch, so the restore hangs until the finally
        // releases it.
        server.rewriteNext("/api/cloud/status") { held.await() }
        try {
            val app = launch()
            // Cancelling the hung restore keeps the stored session, and reconnecting signs it in.
            app.click("取消连接")
            app.click("原纪录已保留，重新连接")
            app.waitFor("the kept session signed in") { app.state.account?.id == "u-demo" && app.has("我的卡片") }
        } finally {
            held.countDown()
        }
    }

    @Test
    fun job14LosingTheNetworkShowsTheNoticeAndReconnectingReloads() {
        val app = launch()
        app.signIn()
        app.waitForText("我的卡片")
        val manager = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        val network = checkNotNull(manager.activeNetwork)
        val info = manager.activeNetworkInfo
        // Clears the active network and calls onLost on each registered callback, as the system
        // does when a connection drops.
        shadowOf(manager).setActiveNetworkInfo(null)
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        app.waitForText("暂时连不上服务器")

        // Meanwhile the account changes elsewhere: a book is added to it.
        runBlocking {
            // A separate repository joins a book for the same account while the app is offline, so
            // only a reload can show it.
            val elsewhere = LibraryRepository(context)
            elsewhere.join(elsewhere.books().first { it.title == "日常英语 300" }, "u-demo")
        }
        // Restoring the network with internet capability and calling onCapabilitiesChanged makes
        // the app reload. Two owned books show that it fetched again.
        shadowOf(manager).setActiveNetworkInfo(info)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(checkNotNull(manager.activeNetwork), capabilities) }
        app.waitFor("the reload") { !app.has("暂时连不上服务器") && app.state.ownedBooks.size == 2 }
        app.scrollTo("日常英语 300")
    }
}
