package com.lorretec.study

import androidx.lifecycle.ViewModelProvider
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
    private val opened = mutableListOf<AppDriver>()

    @After
    fun stop() {
        opened.forEach { runCatching { it.close() } }
        server.stop()
    }

    private fun launch(consented: Boolean = true): AppDriver {
        if (consented) PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        return AppDriver(server.base).also(opened::add)
    }

    private val AppDriver.state get() = ViewModelProvider(activity)[LibraryViewModel::class.java].state.value

    private fun AppDriver.signIn(email: String = "demo@example.com", password: String = "study2024") {
        waitForText("登录并同步学习空间 →")
        click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
        type("邮箱", email)
        type("密码", password)
        click("登录并同步学习空间 →")
    }


    /** Reads the captcha the way a person does: the digits drawn in the server's SVG. */
    private fun AppDriver.captchaAnswer(): String {
        val image = checkNotNull(state.captcha).image.substringAfter("base64,")
        val svg = String(Base64.getDecoder().decode(image))
        return Regex("<text[^>]*>([^<]*)</text>").findAll(svg).joinToString("") { it.groupValues[1] }
    }

    /** Registers (or signs in) by e-mail code: captcha, code from the mail, verify. */
    private fun AppDriver.codeSignIn(email: String) {
        waitForText("验证码登录 / 注册")
        click("验证码登录 / 注册")
        click("我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》")
        type("邮箱", email)
        click("获取图形码")
        waitFor("the captcha") { state.captcha != null && has("换一张") }
        type("算术验证码（区分大小写）", captchaAnswer())
        click("发送验证码")
        waitFor("the mail") { server.mail.sent[email] != null }
        type("6 位邮箱验证码", server.mail.sent.getValue(email))
        click("验证并登录")
    }

    @Test
    fun job1ConsentGatesTheAppUntilAcceptedAndIsRemembered() {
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

        val third = launch(consented = false)
        third.waitForText("登录并同步学习空间 →")
        assertFalse(third.has("同意并继续"))
    }

    @Test
    fun job2PasswordSignInOpensHomeAndAWrongPasswordShowsTheServersError() {
        val app = launch()
        app.signIn(password = "wrong-pass1")
        app.waitFor("the server's error") { app.state.error != null && !app.state.loading }
        assertTrue(app.has(app.state.error!!))
        assertEquals(null, app.state.account)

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
        assertFalse("no send without a captcha", app.enabled("发送验证码"))
        app.click("获取图形码")
        app.waitFor("the captcha") { app.state.captcha != null }
        app.type("算术验证码（区分大小写）", "00000")
        app.click("发送验证码")
        app.waitForText("图形验证码不正确，请换一张")
        assertEquals("a failed send uses the captcha up", null, app.state.captcha)

        app.click("获取图形码")
        app.waitFor("a new captcha") { app.state.captcha != null }
        app.type("算术验证码（区分大小写）", app.captchaAnswer())
        app.click("发送验证码")
        app.waitFor("the countdown") { app.texts().any { it.matches(Regex("\\d+秒后重发")) } }
        app.type("6 位邮箱验证码", server.mail.sent.getValue("new@example.com"))
        app.click("验证并登录")
        app.waitFor("the new account") { app.state.account?.email == "new@example.com" }
        app.waitForText("邮箱已验证，请先设置登录密码。")
    }

    @Test
    fun job4PasswordSetAfterCodeSignInEndsTheSetupPrompt() {
        val app = launch()
        app.codeSignIn("fresh@example.com")
        app.waitForText("去设置密码")
        app.click("去设置密码")
        app.waitForText("设置登录密码")
        app.type("新密码（8–128 位，含字母和数字）", "abcdefg1")
        app.type("再次输入新密码", "abcdefg2")
        app.click("保存密码")
        assertTrue("the rule is checked before the server", app.has("两次输入的密码不一致"))
        app.type("再次输入新密码", "abcdefg1")
        app.click("保存密码")
        app.waitFor("the saved password") { app.state.account?.passwordSetupRequired == false }
        app.waitFor("the dialog to close") { !app.has("设置登录密码") && !app.has("去设置密码") }
        // The new account's first step after its password is choosing a language.
        app.waitForText("你想先学哪种语言？")
    }

    @Test
    fun job6LanguageOnboardingIsShownOnceAndFiltersTheLibrary() {
        val app = launch()
        app.waitForText("免登录，先体验游客模式 →")
        app.click("免登录，先体验游客模式 →")
        app.waitForText("你想先学哪种语言？")
        app.click("日语")
        app.click("选好了，开始探索 日语")
        app.waitForText("旅行日语")
        assertFalse("the library starts filtered by the chosen language", app.has("日常英语 300"))
        app.close()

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
        app.waitForText("先看看，稍后再选")
        app.click("先看看，稍后再选")
        app.waitForText("日常英语 300")
        assertTrue(app.has("旅行日语"))
        app.click("筛选")
        app.waitForText("筛选与排序")
        app.click("日语")
        app.click("应用")
        app.waitFor("the filtered list") { !app.has("日常英语 300") && app.has("旅行日语") }
        app.click("旅行日语")
        app.waitForText("关于这本词书")
        assertTrue(app.has("旅行中用得上的日语词。"))
    }

    @Test
    fun job7AnotherServerAddressTakesTheFollowingCalls() {
        val other = StubServer().start()
        try {
            val app = launch()
            app.waitForText("服务器地址")
            app.type("服务器地址", other.base)
            app.click("连接")
            app.waitFor("the new server") { app.state.server == other.base }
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
        app.click("退出登录")
        app.click("退出登录")
        app.waitForText("登录并同步学习空间 →")
        assertEquals(null, app.state.account)
        app.close()

        val again = launch()
        again.waitForText("登录并同步学习空间 →")
        assertEquals("the session is not restored", null, again.state.account)
    }

    @Test
    fun job9HomeListsOwnBooksAndAnAddedPublicBookJoinsThem() {
        val app = launch()
        app.signIn()
        app.waitForText("继续学习")
        assertTrue(app.has("已学 0 / 1 词"))
        app.click("探索广场")
        app.waitForText("日常英语 300")
        app.click("日常英语 300")
        app.waitForText("加入我的词书 →")
        app.click("加入我的词书 →")
        app.waitFor("the joined book") { app.state.ownedBooks.size == 2 }
        app.waitForText("开始学习 →")
        app.click("首页")
        app.waitForText("切换词书")
        app.scrollTo("日常英语 300")
        app.click("切换词书")
        app.waitForText("切换正在学习的词书")
        app.click("日常英语 300")
        app.waitFor("the switched book") { !app.has("切换正在学习的词书") }
        assertTrue("the book to continue is the chosen one", app.texts().indexOf("继续学习") + 1 == app.texts().indexOf("日常英语 300"))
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
        again.waitFor("the saved goal") { again.state.goal == 20 && again.state.profile?.name == "小明" }
    }
}
