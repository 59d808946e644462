/*
 * Keeps offline data per scope, a key that MediaPolicy.scope derives from base and owner: a JSON
 * snapshot file, media files checked by SHA-256, and a SQLite ledger of pending events, upload
 * batch ids, stale marks and round bodies. put writes the snapshot only while no events are
 * pending. append records events until batch hands out an upload id. acknowledged then clears the
 * events and batch and marks the scope stale, so read hides the snapshot until the next put.
 * Shared preferences remember which owner is active for each base.
 */
package com.lorretec.study

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Account-private offline store. The snapshot is restorable state; events are the writes not yet confirmed. */
class OfflineStore(private val context: Context) : SQLiteOpenHelper(context, "native-offline-v1.sqlite", null, 2) {
  /**
   * Snapshots and media live under noBackupFilesDir, which Android excludes from auto backup.
   */
  private val root = File(context.noBackupFilesDir, "native-offline-v1").also { it.mkdirs() }
  private val prefs = context.getSharedPreferences("offline-active-v1", Context.MODE_PRIVATE)

  override fun onCreate(db: SQLiteDatabase) {
    // Because id is UNIQUE, appending an event whose id is already stored throws, and append's
    // transaction rolls back.
    db.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY AUTOINCREMENT,scope TEXT NOT NULL,id TEXT UNIQUE NOT NULL,body TEXT NOT NULL)")
    db.execSQL("CREATE TABLE batches(scope TEXT PRIMARY KEY,id TEXT NOT NULL)")
    db.execSQL("CREATE TABLE stale(scope TEXT PRIMARY KEY)")
    db.execSQL("CREATE TABLE rounds(scope TEXT NOT NULL,key TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(scope,key))")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // Only the 1 to 2 upgrade is handled; any other version pair fails this check, so the database
    // does not open.
    check(oldVersion == 1 && newVersion == 2) { "离线资料需要安全迁移，请保留应用数据" }
    db.execSQL("CREATE TABLE rounds(scope TEXT NOT NULL,key TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(scope,key))")
  }

  @Synchronized fun round(base: String, owner: String, key: String): String? =
    readableDatabase.rawQuery("SELECT body FROM rounds WHERE scope=? AND key=?", arrayOf(scope(base, owner), key)).use {
      if (it.moveToFirst()) it.getString(0) else null
    }

  @Synchronized fun round(base: String, owner: String, key: String, body: String?) {
    if (body == null) {
      writableDatabase.delete("rounds", "scope=? AND key=?", arrayOf(scope(base, owner), key))
    } else {
      // The cap is on the encoded byte length of the body, and INSERT OR REPLACE overwrites any
      // body already stored for the same scope and key.
      require(body.toByteArray().size <= 131072); writableDatabase.execSQL("INSERT OR REPLACE INTO rounds VALUES(?,?,?)", arrayOf(scope(base, owner), key, body))
    }
  }

  private fun scope(base: String, owner: String) = MediaPolicy.scope(base, owner)
  private fun snapshot(base: String, owner: String) = AtomicFile(File(root, "${scope(base, owner)}.json"))
  fun active(base: String): String? = prefs.getString(MediaPolicy.digest(base.toByteArray()), null)
  /**
   * commit writes synchronously, and check throws if it reports failure.
   */
  fun activate(base: String, owner: String?) = check(prefs.edit().also { editor ->
    val key = MediaPolicy.digest(base.toByteArray())
    if (owner == null) editor.remove(key) else editor.putString(key, owner)
  }.commit())

  @Synchronized fun read(base: String, owner: String, allowStale: Boolean = false): JSONObject? {
    // A stale mark set by acknowledged hides the snapshot unless the caller passes allowStale.
    if (!allowStale && readableDatabase.rawQuery("SELECT 1 FROM stale WHERE scope=?", arrayOf(scope(base, owner))).use { it.moveToFirst() }) return null
    val file = snapshot(base, owner)
    if (!file.baseFile.exists()) return null
    // Caps the file at 16 MiB before the whole file is read into memory.
    check(file.baseFile.length() <= 16 * 1024 * 1024)
    // A snapshot whose workspaceId differs from owner throws instead of being returned.
    return JSONObject(file.openRead().bufferedReader().use { it.readText() }).also { check(it.getString("workspaceId") == owner) }
  }

  @Synchronized @Throws(IOException::class) fun put(base: String, owner: String, pkg: JSONObject) {
    // While events are pending, the snapshot cannot be replaced.
    check(eventCount(base, owner) == 0) { "请先上传离线记录，再更新下载资料" }
    val file = snapshot(base, owner); val stream = file.startWrite()
    // failWrite discards the partial write, so the previous snapshot stays intact.
    try { stream.write(pkg.toString().toByteArray()); file.finishWrite(stream) } catch (e: Exception) { file.failWrite(stream); throw e }
    // The stale mark is cleared only after the new snapshot is fully written.
    writableDatabase.delete("stale", "scope=?", arrayOf(scope(base, owner)))
  }

  fun events(base: String, owner: String): JSONArray = synchronized(this) {
    JSONArray().also { array ->
      readableDatabase.rawQuery("SELECT body FROM events WHERE scope=? ORDER BY seq", arrayOf(scope(base, owner))).use {
        while (it.moveToNext()) array.put(JSONObject(it.getString(0)))
      }
    }
  }

  @Synchronized fun eventCount(base: String, owner: String): Int =
    readableDatabase.rawQuery("SELECT COUNT(*) FROM events WHERE scope=?", arrayOf(scope(base, owner))).use {
      check(it.moveToFirst())
      it.getInt(0)
    }

  /** Refuses new events while an upload batch awaits confirmation or the ledger's count or size limit would be exceeded. */
  @Synchronized @Throws(JSONException::class) fun append(base: String, owner: String, event: JSONObject, roundKey: String? = null, roundBody: String? = null) {
    val body = event.toString(); val scope = scope(base, owner); val db = writableDatabase; db.beginTransaction()
    try {
      check(!db.rawQuery("SELECT 1 FROM batches WHERE scope=?", arrayOf(scope)).use { it.moveToFirst() }) { "上次上传结果待确认，请先重试上传，再继续离线评分" }
      db.rawQuery("SELECT COUNT(*), COALESCE(SUM(LENGTH(CAST(body AS BLOB))), 0) FROM events WHERE scope=?", arrayOf(scope)).use {
        check(it.moveToFirst())
        val count = it.getInt(0); check(count < 1000) { "离线已有1000条记录，请先联网上传" }
        // Estimates the stored size as the body bytes plus separator bytes. For example, 3 events
        // totalling 300 bytes give 2 + 2 + 300 = 304, and a 100-byte body then passes because 404
        // is at most 262144.
        val used = ((count - 1).coerceAtLeast(0) + 2).toLong() + it.getLong(1)
        check(used + body.toByteArray().size <= 256 * 1024) { "离线记录已接近当前容量，请先联网上传" }
      }
      db.execSQL("INSERT INTO events(scope,id,body) VALUES(?,?,?)", arrayOf(scope, event.getString("id"), body))
      // round runs on the same connection and thread, so the round write commits or rolls back
      // with the event. A roundKey without a roundBody throws.
      if (roundKey != null) round(base, owner, roundKey, checkNotNull(roundBody))
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
  }

  @Synchronized fun remove(base: String, owner: String) {
    check(eventCount(base, owner) == 0) { "还有未上传的离线记录，请先上传；不会删除" }
    val name = scope(base, owner); val media = File(root, name).canonicalFile
    // Deletion proceeds only for a 64-character lowercase hex name that resolves directly under
    // root.
    check(media.parentFile == root.canonicalFile && name.matches(Regex("[a-f0-9]{64}")))
    if (media.exists()) check(media.deleteRecursively())
    snapshot(base, owner).delete(); writableDatabase.delete("batches", "scope=?", arrayOf(name)); writableDatabase.delete("stale", "scope=?", arrayOf(name))
    // Clears the active pointer only when it names this owner.
    if (active(base) == owner) activate(base, null)
  }

  @Synchronized fun batch(base: String, owner: String): String {
    // An existing batch id is returned unchanged, so repeated uploads of one batch carry the same
    // id until acknowledged.
    readableDatabase.rawQuery("SELECT id FROM batches WHERE scope=?", arrayOf(scope(base, owner))).use { if (it.moveToFirst()) return it.getString(0) }
    val id = UUID.randomUUID().toString(); writableDatabase.execSQL("INSERT INTO batches VALUES(?,?)", arrayOf(scope(base, owner), id)); return id
  }

  @Synchronized fun acknowledged(base: String, owner: String, count: Int) {
    val scope = scope(base, owner); writableDatabase.beginTransaction()
    // If count differs from the stored event count, the check throws and the transaction leaves
    // the events and batch in place.
    try { check(eventCount(base, owner) == count); writableDatabase.delete("events", "scope=?", arrayOf(scope)); writableDatabase.delete("batches", "scope=?", arrayOf(scope)); writableDatabase.execSQL("INSERT OR IGNORE INTO stale VALUES(?)", arrayOf(scope)); writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() }
  }

  fun media(base: String, owner: String, item: CardMedia): File? {
    MediaPolicy.validateHash(item.hash); val file = File(File(root, scope(base, owner)), item.hash)
    // The size check rejects wrong-length files before any hashing.
    if (!file.isFile || file.length() != item.size) return null
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { val b = ByteArray(32 * 1024); while (true) { val n = it.read(b); if (n < 0) break; digest.update(b, 0, n) } }
    // The digest is rendered as lowercase hex and must equal item.hash exactly.
    return file.takeIf { digest.digest().joinToString("") { "%02x".format(it) } == item.hash }
  }

  @Throws(IOException::class) fun pin(base: String, owner: String, item: CardMedia, source: File) {
    // Requires free space of twice the item size plus 8 MiB.
    MediaPolicy.validateHash(item.hash); require(root.usableSpace >= item.size * 2 + 8L * 1024 * 1024) { "手机空间不足，原离线资料保留" }
    val folder = File(root, scope(base, owner)).also { it.mkdirs() }; val file = AtomicFile(File(folder, item.hash)); val stream = file.startWrite()
    try { source.inputStream().use { it.copyTo(stream) }; file.finishWrite(stream) } catch (e: Exception) { file.failWrite(stream); throw e }
    // Reads the file back through media, which rehashes it, and throws if the hash or size does
    // not match.
    check(media(base, owner, item) != null) { "离线媒体校验失败" }
  }
}
