/*
 * Runs LibraryRepository against a StubServer started afresh for each test, from sign-in and the
 * catalogue through study, challenges, note editing, .apkg transfer, offline packages and account
 * rights. Most tests sign in first, and many join the public daily-english book to get a deck with
 * cards. Failures are injected with failNext, which makes the next one or more calls to a path
 * fail with a status and code, and rewriteNext, which edits the next JSON answer. These check
 * retries, journal handling and the repository's refusal of answers that don't match the request.
 */
package com.lorretec.study

import android.content.Context
import android.net.Uri
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** The repository's server paths, against the stand-in server in stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LibraryRepositoryServerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stub = StubServer().start()
    /**
     * Pointing server at the stub's plain-http base is accepted because only loopback addresses
     * may use plain http.
     */
    private val repository = LibraryRepository(context).apply { server = stub.base }
    private val owner = "u-demo"
    private val english = Book("daily-english", "日常英语 300", "", 12, false)

    @After
    fun stop() {
        // The repository is closed before the stub stops.
        repository.close()
        stub.stop()
    }

    private fun test(block: suspend () -> Unit) = runBlocking { block() }

    /**
     * Returns the thrown exception so tests can check its message, status or code; block is
     * noinline because it is captured in the lambda passed to assertThrows.
     */
    private inline fun <reified T : Throwable> fails(noinline block: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { block() } }

    /**
     * checkNotNull fails the test if login returns no account.
     */
    private suspend fun signIn() = checkNotNull(repository.login("demo@example.com", "study2024", false, true, true).account)

    /**
     * join answers with the home overview; the joined copy is the owned book whose trackId is the
     * public book's id.
     */
    private suspend fun joined(): Book = repository.join(english, owner).books.single { it.trackId == english.id }

    /**
     * Each review gets a fresh request id and carries the session revision and the card's schedule
     * token.
     */
    private fun review(book: Book, card: Word, revision: Int) =
        PendingReview(repository.server, owner, book.id, card.id, "good", UUID.randomUUID().toString(), revision, card.scheduleToken)

    private fun answer(book: Book, question: ChallengeQuestion, text: String) =
        PendingChallenge(repository.server, owner, book.id, question.id, question.mode, question.token, text, UUID.randomUUID().toString())

    @Test
    fun passwordSignInShowsTheServersRefusalAndSignOutEndsTheSession() = test {
        // A wrong password surfaces as ApiFailure carrying the server's message.
        assertEquals("邮箱或密码不正确", fails<ApiFailure> { repository.login("demo@example.com", "wrong1", false, true, true) }.message)
        assertEquals(owner, signIn().id)
        assertEquals(owner, repository.account()?.id)
        repository.logout()
        assertNull(repository.account())
    }

    @Test
    fun codeSignInAfterTheCaptchaThenAPasswordOfOneOwn() = test {
        val captcha = repository.captcha()
        val svg = String(Base64.getDecoder().decode(captcha.image.substringAfter(',')))
        // The captcha image is a data URI holding an SVG; the characters of its single-character
        // text elements, joined in order, make the reading.
        val reading = Regex(">(\\w)</text>").findAll(svg).joinToString("") { it.groupValues[1] }
        assertEquals(60, repository.sendCode("new@example.com", captcha, reading, true, true))
        // The emailed code is taken from the stub's outbox.
        val account = repository.verifyCode("new@example.com", stub.mail.sent.getValue("new@example.com"), true, true)
        // A code sign-in creates an account that must set a password, and setPassword clears that
        // flag.
        assertTrue(account.passwordSetupRequired)
        assertFalse(repository.setPassword("plum2024", "plum2024").passwordSetupRequired)
        repository.logout()
        assertEquals(account.id, repository.login("new@example.com", "plum2024", false, true, true).account?.id)
    }

    @Test
    fun guestSeesTheCatalogueReadsAPageAndHearsAnExample() = test {
        val books = repository.books()
        assertEquals(listOf("daily-english", "travel-japanese"), books.map { it.id })
        // books also fills the cache that cachedBooks reads.
        assertEquals(books, repository.cachedBooks())
        val page = repository.page(books[0], 1, null)
        assertEquals(12, page.total)
        assertEquals("house", page.items[0].front)
        assertTrue(SpeechAudioPolicy.valid(repository.speech(repository.server, books[0], page.items[0], null, example = true)))
    }

    @Test
    fun homeAddsAPublicBookAndKeepsProfileAndGoal() = test {
        signIn()
        // Before joining, the home lists only the account's own deck.
        assertEquals(listOf("我的卡片"), repository.overview(owner).books.map { it.title })
        assertEquals(12, joined().count)
        val profile = PersonalProfile("Ada", "🐱", "", "learning")
        assertEquals(profile, repository.saveProfile(owner, profile))
        repository.setGoal(owner, 25)
        val home = repository.overview(owner)
        assertEquals(25, home.goal)
        assertEquals(profile, home.profile)
        // overview also caches the home for cachedOverview.
        assertEquals(home.books, repository.cachedOverview(owner)?.books)
    }

    @Test
    fun ratingIsConfirmedAndUnitsUndoSkipAndSuspendChangeTheSession() = test {
        signIn()
        val book = joined()
        var session = repository.study(book, owner)
        // Selecting only the second unit makes the session start at apple.
        session = checkNotNull(repository.selectUnits(book, owner, session.revision, setOf(session.units[1].id), 4, "sequential", 30))
        assertEquals(listOf("apple", "bread", "water", "rice"), session.items.map { it.front })
        val apple = session.items[0]
        val rated = repository.submit(review(book, apple, session.revision))
        // A confirmed rating leaves nothing in the pending journal.
        assertNull(repository.pending(owner))
        assertEquals("bread", rated.study?.items?.first()?.front)
        val stats = repository.statistics(owner)
        assertEquals(1, stats.today)
        assertEquals(listOf("apple"), stats.history.map { it.front })
        // Undo puts apple back at the head of the session.
        session = repository.undoLastReview(book, owner, checkNotNull(rated.study).revision, null)
        assertEquals("apple", session.items[0].front)
        session = repository.scheduleCard(book, owner, session.revision, apple.id, "skip")
        assertEquals("bread", session.items[0].front)
        session = repository.scheduleCard(book, owner, session.revision, session.items[0].id, "suspend")
        // Skip moved apple off the head, and suspending bread leaves the next four cards.
        assertEquals(listOf("water", "rice", "milk", "egg"), session.items.map { it.front })
    }

    @Test
    fun richCardShowsItsImageComparesTheTypedAnswerAndPlaysItsAudio() = test {
        signIn()
        val book = repository.overview(owner).books.single()
        val card = repository.study(book, owner).items.single()
        // The own deck's single card is rich and asks for a typed answer.
        assertTrue(card.rich && card.hasTyping)
        val face = repository.render(book, card, owner, answer = true, typed = "Apple ")
        // Apple with a capital and a trailing space still counts as correct.
        assertEquals(true, face.comparison?.correct)
        val (hash, image) = face.images.entries.single()
        // Images are keyed by a hash that appears in the rendered HTML.
        assertTrue(hash in face.html)
        assertEquals(74L, image.length())
        val audio = repository.mediaManifest(book, card, owner).single { it.audio }
        assertTrue(SpeechAudioPolicy.valid(repository.mediaFile(book, card, owner, audio).readBytes()))
    }

    @Test
    fun challengeAnswersAreCheckedAndOnlyTheWrongOnesComeBack() = test {
        signIn()
        val book = joined()
        val page = repository.challenge(owner, book, "cloze")
        assertTrue(repository.submitChallenge(answer(book, page.items[0], page.items[0].answer)).correct)
        val wrong = answer(book, page.items[1], "nope")
        assertFalse(repository.submitChallenge(wrong).correct)
        // Completing at index 2, past both questions, clears the pending answer.
        repository.completeChallenge(wrong, page.copy(index = 2))
        assertNull(repository.pendingChallenge(owner))
        // The incorrect mode returns only the question answered wrongly.
        assertEquals(listOf(page.items[1].id), repository.challenge(owner, book, "incorrect").items.map { it.id })
    }

    @Test
    fun customCardsDictionarySearchAndTheNoteEditorChangeTheDeck() = test {
        signIn()
        // An empty deck id with a new title creates the deck 生词本 holding pear.
        val home = repository.createCustomCard(owner, repository.overview(owner).revision, "", "生词本", "pear", "梨", "A pear is sweet.", "en-US")
        val deck = home.books.single { it.title == "生词本" }
        val (batched, added) = repository.batchCreateCards(owner, home.revision, deck.id, deck.title, "en-US", listOf(Triple("pear", "梨", ""), Triple("plum", "李子", "")))
        // pear is already in the deck, so only plum is added and the deck counts two.
        assertEquals(1, added)
        assertEquals(2, batched.books.single { it.id == deck.id }.count)
        assertEquals("JA「りんご」", repository.lookupDictionary(owner, "apple", "en-US").altSummary)
        // The filter matches pear through its example sentence.
        val pear = repository.filtered(deck, owner, "sweet").items.single()
        val editor = repository.note(deck, pear, owner)
        val changed = editor.copy(
            fields = editor.fields.map { if (it.name == "Example") it.copy(name = "Sentence") else it } + NoteField("Extra", null, "juicy"),
            templates = editor.templates.map { it.copy(answer = it.answer.replace("{{Example}}", "{{Sentence}}")) },
        )
        // The preview counts Extra as added and nothing as removed, so renaming Example to
        // Sentence is not a removal.
        assertEquals(1 to 0, repository.schema(changed, owner, save = false).let { it.added to it.removed })
        repository.schema(changed, owner, save = true)
        assertEquals(listOf("Front", "Back", "Sentence", "Picture", "Extra"), repository.note(deck, pear, owner).fields.map { it.name })
        assertEquals(0, repository.postponeDeck(owner, repository.overview(owner).revision, deck.id, 3))
        // Archiving returns a home without the deck.
        assertFalse(repository.archiveDeck(owner, repository.overview(owner).revision, deck.id).books.any { it.id == deck.id })
    }

    @Test
    fun exportedApkgIsReadBackByImport() = test {
        signIn()
        val file = repository.transfer.export(repository.server, owner, "deck-mine") {}
        val preview = repository.transfer.preview(repository.server, owner, Uri.fromFile(file)) {}
        // The exported own deck reads back as one card in one deck with two media files.
        assertEquals(listOf(1, 1, 2), listOf(preview.cards, preview.decks, preview.media))
        repository.saveImport(preview)
        // The preview goes through the saved-import record before commit, and the restart mode
        // adds the card as a second deck with the same title.
        assertEquals(1, repository.commitImport(checkNotNull(repository.pendingImport(owner)), "restart").added)
        assertEquals(2, repository.overview(owner).books.count { it.title == "我的卡片" })
    }

    @Test
    fun offlinePackageIsKeptAndItsRatingsAreUploaded() = test {
        signIn()
        val book = joined()
        val offline = repository.offline
        offline.download(repository.server, owner, book.id, audio = false) {}
        // After download, the package is listed as ready for this server and owner.
        assertEquals(listOf(book.id), offline.ready(repository.server, owner))
        offline.activate(repository.server, owner)
        assertTrue(repository.offlineActive)
        // The event the offline engine records for one rating.
        offline.store.append(repository.server, owner, JSONObject().put("id", UUID.randomUUID().toString())
            .put("deckId", book.id).put("cardId", "daily-english-1").put("rating", "good").put("at", System.currentTimeMillis()))
        offline.sync(repository.server, owner)
        // sync uploads the event and leaves offline mode; the server then counts one card learned.
        assertFalse(repository.offlineActive)
        assertEquals(1, repository.statistics(owner).learned)
    }

    @Test
    fun accountRightsRequestsAreWithdrawnAndTheReleaseIsChecked() = test {
        signIn()
        val transport = NativeRightsTransport(context, repository)
        val here = RightsContext(repository.server, owner, online = true)
        // Online, legal reports no local draft.
        assertFalse(transport.legal(here).localDraft)
        val id = UUID.randomUUID().toString()
        assertEquals("pending_review", transport.submit(here, id, RightsInput("close_account", "", "申请注销账号")).status)
        assertEquals("withdrawn", transport.withdraw(here, id).status)
        // The withdrawn request is the only one listed.
        assertEquals(listOf("withdrawn"), transport.list(here).map { it.status })
        val release = repository.release()
        assertEquals(27, release.code)
        assertFalse("no download is offered without a checked package", release.canInstall())
    }

    @Test
    fun unauthorizedAnswerClearsTheStoredSession() = test {
        signIn()
        val vault = SessionVault(context)
        assertNotNull(vault.read(repository.server))
        stub.expireSessions()
        // The 401 on overview also removes the session SessionVault holds for this server.
        assertEquals(401, fails<ApiFailure> { repository.overview(owner) }.status)
        assertNull(vault.read(repository.server))
    }

    @Test
    fun staleRevisionIsRetriedOnceWithAFreshOne() = test {
        signIn()
        // One conflict is retried with a fresh revision, so join still succeeds.
        stub.failNext("/api/mobile/library-add", 409, "REVISION_CHANGED")
        val book = joined()
        stub.failNext("/api/mobile/library-add", 409, "REVISION_CHANGED", times = 2)
        // Two conflicts in a row exceed the single retry, and the code reaches the caller.
        assertEquals("REVISION_CHANGED", fails<ApiFailure> { repository.join(Book("travel-japanese", "旅行日语", "", 5, false), owner) }.code)
        val question = repository.challenge(owner, book, "cloze").items[0]
        stub.failNext("/api/mobile/challenge", 409, "REVISION_CHANGED")
        // The same single retry covers challenge answers.
        assertTrue(repository.submitChallenge(answer(book, question, question.answer)).correct)
    }

    @Test
    fun answersNamingAnotherWorkspaceDeckCardOrTokenAreRefused() = test {
        signIn()
        val book = joined()
        stub.rewriteNext("/api/mobile/decks") { it.put("workspaceId", "u-other") }
        // An answer naming another workspace is refused with IllegalStateException.
        fails<IllegalStateException> { repository.overview(owner) }
        stub.rewriteNext("/api/mobile/study") { it.put("deckId", "deck-other") }
        fails<IllegalStateException> { repository.study(book, owner) }
        val mine = repository.overview(owner).books.single { it.id == "deck-mine" }
        val card = repository.study(mine, owner).items.single()
        // A schedule token other than the card's makes render fail.
        stub.rewriteNext("/api/mobile/card-render") { it.put("scheduleToken", "0".repeat(64)) }
        fails<IllegalStateException> { repository.render(mine, card, owner, false, "") }
        val question = repository.challenge(owner, book, "cloze").items[0]
        stub.rewriteNext("/api/mobile/challenge") { it.put("token", "other") }
        // A question token other than the one sent is refused too.
        fails<IllegalStateException> { repository.submitChallenge(answer(book, question, question.answer)) }
    }

    @Test
    fun ratingStaysInTheJournalUntilTheServerConfirmsOrCancelsIt() = test {
        signIn()
        val book = joined()
        var session = repository.study(book, owner)
        val lost = review(book, session.items[0], session.revision)
        stub.rewriteNext("/api/mobile/review") { it.put("found", false) }
        // found false makes submit throw, yet the rating stays in the journal.
        fails<IllegalStateException> { repository.submit(lost) }
        assertEquals(lost, repository.pending(owner))
        // reconcile returns true here because the server did apply the rating, and the journal
        // entry is cleared.
        assertTrue("applied on the server", repository.reconcile(lost))
        assertNull(repository.pending(owner))
        session = repository.study(book, owner)
        val refused = review(book, session.items[0], session.revision)
        stub.failNext("/api/mobile/review", 400)
        // A plain 400 is not retried, and the rating still waits in the journal.
        fails<ApiFailure> { repository.submit(refused) }
        assertEquals(refused, repository.pending(owner))
        assertFalse("never applied, so the server cancels it", repository.reconcile(refused))
        assertNull(repository.pending(owner))
    }

    @Test
    fun busyServerIsRetriedForReadsAndRatingsOnly() = test {
        signIn()
        val book = joined()
        stub.failNext("/api/mobile/decks", 503, times = 2)
        // Two 503s in a row are retried through.
        repository.overview(owner)
        stub.failNext("/api/mobile/decks", 503, times = 3)
        // Three 503s exceed the retries, and the status reaches the caller.
        assertEquals(503, fails<ApiFailure> { repository.overview(owner) }.status)
        stub.failNext("/api/mobile/goal", 503)
        // setGoal is a write and fails on its first 503.
        assertEquals(503, fails<ApiFailure> { repository.setGoal(owner, 20) }.status)
        val session = repository.study(book, owner)
        stub.failNext("/api/mobile/review", 502, times = 3)
        // Ratings are retried past three 502s, and the receipt confirms the save.
        assertTrue(repository.submit(review(book, session.items[0], session.revision)).receipt.found)
    }
}
