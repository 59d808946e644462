// Plain stand-ins, not rebuilt: the sign-in mail (the code goes to this log instead of a mailbox),
// the captcha (an SVG whose answer the stand-in keeps and checks), speech audio (a short silent MPEG
// stream) and the update download host (serves a given APK file, if any, with its size and SHA-256).
package stubs

import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** The mail the server would send: kept per address and written to the log. */
class StubMail {
    val sent = ConcurrentHashMap<String, String>()
    fun send(email: String, code: String) {
        sent[email] = code
        System.err.println("[stub mail] sign-in code for $email: $code")
    }
}

class StubCaptcha {
    private val answers = ConcurrentHashMap<String, String>()

    /** Five digits drawn apart and tilted over a few lines; returns {id, image}. */
    fun issue(): JSONObject {
        // The app takes the answer as five digits (AuthPolicy.digits, LoginScreenContent).
        val alphabet = "0123456789"
        val answer = (1..5).map { alphabet[randomHex(2).toInt(16) % alphabet.length] }.joinToString("")
        val id = randomHex(32)
        answers[id] = answer
        val glyphs = answer.mapIndexed { index, char ->
            "<text x=\"${12 + index * 22}\" y=\"34\" transform=\"rotate(${(index % 2) * 16 - 8} ${12 + index * 22} 30)\">$char</text>"
        }.joinToString("")
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"48\" viewBox=\"0 0 120 48\">" +
            "<rect width=\"120\" height=\"48\" fill=\"#f4f6fb\"/><path d=\"M4 30 C40 6 80 44 116 18\" stroke=\"#9aa8c7\" fill=\"none\"/>" +
            "<g font-family=\"monospace\" font-size=\"26\" font-weight=\"bold\" fill=\"#24324f\">$glyphs</g></svg>"
        return JSONObject().put("id", id).put("image", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.toByteArray()))
    }

    /** Each captcha answers once, right or wrong. */
    fun check(id: String, answer: String) = answers.remove(id)?.equals(answer.trim(), ignoreCase = true) == true
}

/** MPEG-1 Layer III frames, 32 kbit/s, 32 kHz, mono, all side information zero: 36 ms of silence each. */
fun silentMpeg(frames: Int): ByteArray {
    val frame = ByteArray(144).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x18; it[3] = 0xC0.toByte() }
    return ByteArray(frames * frame.size) { frame[it % frame.size] }
}

/** Speech for a text: silence about as long as the text would take to read. */
fun speech(text: String): ByteArray = silentMpeg((text.length * 3).coerceIn(10, 300))

/** The release file the update host serves, and the fields /api/mobile/version adds for it. */
class StubUpdateHost(private val apk: File?) {
    val bytes: ByteArray? by lazy { apk?.takeIf { it.isFile }?.readBytes() }
    fun describe(release: JSONObject): JSONObject = JSONObject(release.toString()).also { json ->
        bytes?.let {
            json.put("downloadUrl", "https://release-host.example/download/android.apk").put("sha256", sha256(it)).put("sizeBytes", it.size)
        }
    }
}
