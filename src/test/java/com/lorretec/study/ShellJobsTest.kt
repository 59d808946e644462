package com.lorretec.study

import androidx.lifecycle.ViewModelProvider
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
}
