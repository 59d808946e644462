/*
 * Checks two media rules with plain JUnit. MediaPolicy.scope and target decide which URL a card's
 * media may be fetched from for one owner. MediaDiskCache keeps downloaded files under a byte
 * limit. The cache test commits files through a temporary file and ages them by modification time.
 * It then damages one on disk to see whether find refuses it.
 */
package com.lorretec.study

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Where card media may come from, and how the disk cache keeps it. */
class MediaPolicyTest {
    /**
     * Two hex characters repeated 32 times give the 64-character hash used in every media URL
     * below.
     */
    private val hash = "ab".repeat(32)

    @Test
    fun mediaComesOnlyFromTheServerOrTheOwnersStoragePrefix() {
        assertEquals(MediaPolicy.scope("https://Cards.example/", "u1"), MediaPolicy.scope("https://cards.example", "u1"))
        // A relative /media path is resolved against the server, and the pair's flag is true for
        // it. The storage-prefix URL that follows gets false.
        assertEquals("http://127.0.0.1:9000/media/$hash" to true, MediaPolicy.target("http://127.0.0.1:9000/", "u1", hash, "/media/$hash"))
        val cos = "https://bucket-1.cos.ap-shanghai.myqcloud.com/u1/objects/$hash"
        assertEquals(cos to false, MediaPolicy.target("https://cards.example", "u1", hash, cos))
        // Each refused URL breaks one rule: another owner's prefix, plain http, a foreign host, or
        // a query on the server path.
        listOf(
            "https://bucket-1.cos.ap-shanghai.myqcloud.com/u2/objects/$hash",
            "http://bucket-1.cos.ap-shanghai.myqcloud.com/u1/objects/$hash",
            "https://evil.example/u1/objects/$hash",
            "/media/$hash?x=1",
        ).forEach { url -> assertThrows(url, IllegalArgumentException::class.java) { MediaPolicy.target("https://cards.example", "u1", hash, url) } }
    }

    @Test
    fun cacheDropsDamagedFilesAndEvictsTheOldestButNeverTheNewest() {
        val root = Files.createTempDirectory("media").toFile()
        // With maxBytes = 10, one 6-byte file fits but two don't. Since 6 + 6 = 12, the second
        // commit must evict.
        val cache = MediaDiskCache(root, maxBytes = 10)
        val scope = MediaPolicy.scope("https://cards.example", "u1")
        fun put(text: String, age: Long): File {
            val bytes = text.toByteArray()
            val temp = File(root, "t.part").apply { writeBytes(bytes) }
            // The age is set after commit, so the first file is 10 s older when the second commit
            // chooses what to evict.
            return cache.commit(scope, MediaPolicy.digest(bytes), temp).apply { setLastModified(System.currentTimeMillis() - age) }
        }
        val old = put("123456", 10_000)
        val newer = put("abcdef", 0)
        assertFalse("the oldest entry makes room", old.exists())
        assertTrue(newer.exists())
        assertEquals(newer, cache.find(scope, newer.name, 6))
        // The length is unchanged and one byte differs, so find must compare content, not just
        // size 6, against the name it was given.
        newer.writeBytes("abcdeX".toByteArray())
        assertNull(cache.find(scope, newer.name, 6))
        assertFalse("a damaged file is deleted", newer.exists())
    }
}
