package com.lorretec.study

import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The start command (README): the stand-in server on 127.0.0.1, the app's server setting pointed at
 * it, the real MainActivity launched; each screen it reaches is written to target/start/ as a PNG
 * and the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartCommandTest {
    private val server = StubServer().start()

    @After
    fun stop() = server.stop()

    private fun AppDriver.record(name: String) {
        val out = File("target/start")
        screenshot(File(out, "$name.png"))
        File(out, "$name.txt").writeText(texts().joinToString("\n") + "\n")
        println("[start] $name: ${File(out, "$name.png").absolutePath}\n  " + texts().joinToString(" | "))
    }

    @Test
    fun start() {
        val app = AppDriver(server.base)
        app.waitForText("同意并继续")
        app.record("1-consent")
        app.click("同意并继续")
        app.waitForText("登录拾忆单词")
        app.record("2-sign-in")
        assertTrue(File("target/start/2-sign-in.png").length() > 0)
        app.close()
    }
}
