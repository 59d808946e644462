/*
 * A size-capped disk cache of media files stored as root/scope/hash, where hash is the content's
 * SHA-256 in lowercase hex. Lookups recheck size and digest and delete any entry that fails.
 * Commits move a finished temp file into place, then evict by last-modified time. Both are
 * synchronized on the instance.
 */
package com.lorretec.study

import java.io.File
import java.security.MessageDigest

class MediaDiskCache(private val root: File, private val maxBytes: Long = 100L * 1024 * 1024) {
    @Synchronized fun find(scope: String, hash: String, size: Long): File? {
        // Scope must be exactly 64 lowercase hex characters.
        require(scope.matches(Regex("[a-f0-9]{64}"))); MediaPolicy.validateHash(hash)
        val file = File(File(root, scope), hash); if (!file.isFile) return null
        val digest = MessageDigest.getInstance("SHA-256")
        // The cheap length check runs before any hashing; a mismatch deletes the entry.
        if (file.length() != size) { file.delete(); return null }
        file.inputStream().use { input -> val buffer = ByteArray(8192); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
        if (digest.digest().joinToString("") { "%02x".format(it) } != hash) { file.delete(); return null }
        // Touching the timestamp marks the entry as recently used for eviction.
        file.setLastModified(System.currentTimeMillis()); return file
    }

    @Synchronized fun commit(scope: String, hash: String, temp: File): File {
        require(scope.matches(Regex("[a-f0-9]{64}"))); MediaPolicy.validateHash(hash)
        val dir = File(root, scope); check(dir.isDirectory || dir.mkdirs())
        val final = File(dir, hash)
        check(temp.renameTo(final)) { "暂时无法保存媒体缓存" }
        final.setLastModified(System.currentTimeMillis())
        // Evict the least recently used entries until the cache fits in maxBytes.
        var bytes = root.walkTopDown().filter { it.isFile && it.name.matches(Regex("[a-f0-9]{64}")) }.toList()
        // Oldest first, files other than the new one are deleted until the total fits. For
        // example, 110 MB against a 100 MB cap removes old files worth at least 10 MB.
        bytes.sumOf { it.length() }.let{total->if(total<=maxBytes)return final;var current=total;bytes.sortedBy{it.lastModified()}.forEach{file->if(file!=final&&current>maxBytes){val length=file.length();if(file.delete())current-=length}}};return final
    }
}
