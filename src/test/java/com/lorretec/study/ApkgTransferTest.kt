/*
 * Tests that the repository's .apkg import and export turn down bad input and clean up, run
 * against a stub server. ApkgDocumentProvider acts as the document source: its companion fields
 * set the display name, size and backing file that query and the resolver report. Those fields are
 * shared by the whole process, so each test instance installs the provider and then resets them.
 * Each test logs in through test, calls preview, export or save, and uses fails to check the exact
 * message of the exception thrown.
 */
package com.lorretec.study

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Deck
import stubs.StubServer
import stubs.writeApkg

/** Names one document with the name and size a test gives; its bytes are registered with the resolver. */
class ApkgDocumentProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.lorretec.study.test.documents"
        /**
         * Static state shared by every test; ApkgTransferTest's init resets it so one test's name
         * or size cannot leak into the next.
         */
        var file: File? = null
        var name = "deck.apkg"
        /**
         * When null, query reports the file's real length; a value lets a test claim a size
         * without writing that many bytes.
         */
        var size: Long? = null
        val uri: Uri = Uri.parse("content://$AUTHORITY/document")

        /** Registers the provider and hands out [file]'s bytes for its document. */
        fun install() {
            Robolectric.setupContentProvider(ApkgDocumentProvider::class.java, AUTHORITY)
            // The supplier reads file each time the document is opened, so later assignments take
            // effect; checkNotNull fails loudly when no file is set.
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { checkNotNull(file).inputStream() }
        }

        /** Offers [deck] as the .apkg document [name], as a picker or another app hands it over. */
        fun offer(name: String, deck: Deck): Uri {
            this.name = name
            // Cleared so the reported size is the new file's own length.
            size = null
            file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(writeApkg(listOf(deck))) }
            install()
            return uri
        }
    }

    override fun onCreate() = true
    /**
     * Ignores projection and selection and always returns one row; the size falls back to the
     * file's length, or null with no file.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(name, size ?: file?.length())) }
    override fun getType(uri: Uri) = "application/octet-stream"
    /**
     * Writes are not supported: insert returns no uri and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The .apkg transfer's refusals and clean-up, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ApkgTransferTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stub = StubServer().start()
    private val repository = LibraryRepository(context).apply { server = stub.base }
    private val owner = "u-demo"

    init {
        ApkgDocumentProvider.install()
        // JUnit makes a new instance per test, so this reset runs before each one.
        ApkgDocumentProvider.apply { file = null; name = "deck.apkg"; size = null }
    }

    @After
    fun stop() {
        repository.close()
        stub.stop()
    }

    private fun test(block: suspend () -> Unit) = runBlocking {
        repository.login("demo@example.com", "study2024", false, true, true)
        block()
    }

    /**
     * Runs the suspend block, asserts it throws T and returns that exception so its message can be
     * compared.
     */
    private inline fun <reified T : Throwable> fails(noinline block: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { block() } }

    private suspend fun preview() = repository.transfer.preview(repository.server, owner, ApkgDocumentProvider.uri) {}

    @Test
    fun importRefusesOtherFilesLargeOnesAndAPreviewForAnotherWorkspace() = test {
        // A real export serves as the document, so each later refusal comes only from the change
        // that step makes.
        ApkgDocumentProvider.file = repository.transfer.export(repository.server, owner, "deck-mine") {}
        ApkgDocumentProvider.name = "deck.zip"
        assertEquals("请选择 .apkg 牌组文件", fails<IllegalArgumentException> { preview() }.message)
        // 100 × 1024 × 1024 + 1 = 104,857,601 bytes, one byte over the limit.
        ApkgDocumentProvider.apply { name = "Deck.APKG"; size = 100L * 1024 * 1024 + 1 }
        assertEquals("当前导入上限为 100MB，请用较小牌组", fails<IllegalArgumentException> { preview() }.message)
        ApkgDocumentProvider.size = null
        // The stub's next preview reply names a workspace other than owner.
        stub.rewriteNext("/api/mobile/import/preview") { it.put("workspaceId", "u-other") }
        assertEquals("导入账号不匹配，请重新选择文件", fails<IllegalStateException> { preview() }.message)
        // The extension check ignores case.
        assertEquals(1, preview().cards)
    }

    @Test
    fun exportLeavesNoPartialFileAndACleanedExportIsNotSaved() = test {
        val exports = File(context.cacheDir, "apkg-exports")
        // The export request is made to answer 500, after which the exports directory must hold no
        // file.
        stub.failNext("/api/mobile/export/apkg", 500)
        fails<Exception> { repository.transfer.export(repository.server, owner, "deck-mine") {} }
        assertTrue(exports.listFiles().orEmpty().isEmpty())
        val file = repository.transfer.export(repository.server, owner, "deck-mine") {}
        // Deleting the export before save stands for the cache having been cleared.
        file.delete()
        assertEquals("临时导出已清理，请重新导出", fails<IllegalStateException> { repository.transfer.save(file, ApkgDocumentProvider.uri) }.message)
    }
}
