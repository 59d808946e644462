package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
	application: Application,
) : AndroidViewModel(application) {
	private val repository = LibraryRepository(application)
	private val mutable = MutableStateFlow(LibraryUiState())
	private var pending: Job? = null
	private var reviewDrainJob: Job? = null
	private var generation = 0
	private var lastConfirmedRevision: Int? = null
	private val state: StateFlow<LibraryUiState> = mutable

	fun back() {
		// Back is ignored while a transfer is busy, so nothing is cleared mid-transfer.
		if (mutable.value.transferBusy) return
		val requestGeneration = generation + 1
		generation = requestGeneration
		pending?.cancel()
		// Drain status is read once, before the state is cleared.
		val preserveReviewDrain = reviewDrainJob?.isActive == true
		mutable.value = mutable.value.copy(
			message = null,
			selected = null,
			session = null,
			studying = false,
			previewImage = null,
			pendingReviewStatus = null,
			showReviewResume = false,
			studyError = null,
		)
		if (preserveReviewDrain) {
			// Let the running review drain finish before reloading.
			viewModelScope.launch {
				runCatching { reviewDrainJob?.join() }
				reloadPage(mutable.value.hasHomeSnapshot || mutable.value.books.isNotEmpty())
				refreshStatsQuietly()
			}
			return
		}
		reloadPage(mutable.value.hasHomeSnapshot || mutable.value.books.isNotEmpty())
		refreshStatsQuietly()
	}

	fun startStudy(book: Book) {
		run {
			// Waiting for the review drain first lets pending() below see what the drain left
			// behind.
			reviewDrainJob?.join()
			val accountId = mutable.value.account?.id
				?: throw ApiFailure(401, "请先登录后正式学习")
			if (!book.owned) throw IllegalStateException("请先把词书加入账号".toString())
			// The stored pending review is published before the deck check, so the UI shows it
			// even when that check throws.
			val persistedPending = repository.pending(accountId)
			mutable.value = mutable.value.copy(
				pendingReview = persistedPending,
				pendingReviewStatus = null,
			)
			// Only a pending review for another deck blocks study; one for this deck lets study go
			// ahead.
			if (persistedPending != null && persistedPending.deckId != book.id) {
				throw IllegalStateException("请先处理上一份牌组的待确认评分".toString())
			}
			mutable.value = mutable.value.copy(
				studying = true,
				selected = book,
				session = null,
				reattempting = false,
				sessionEnded = false,
				reviewSubmitting = false,
				message = null,
			)
			val session = repository.study(book, accountId)
			lastConfirmedRevision = session.revision
			// The study is remembered only after the session loads, so a failed load is not
			// recorded.
			repository.rememberStudy(accountId, book)
			mutable.value = mutable.value.copy(session = session, lastStudiedId = book.id)
		}
	}

	fun resumePending() {
		run {
			val current = mutable.value
			val account = current.account ?: return@run
			val review = repository.pending(account.id)
			mutable.value = mutable.value.copy(
				pendingReview = review,
			)
			if (review == null) {
				mutable.value = mutable.value.copy(
					status = "待确认记录已处理，可继续学习",
				)
				return@run
			}
			// A deck missing from ownedBooks gets a placeholder Book so the pending review can
			// still be studied.
			val book = current.ownedBooks.firstOrNull { it.id == review.deckId }
				?: Book(
					review.deckId,
					"待确认评分",
					"",
					0,
					false,
					true,
				)
			mutable.value = mutable.value.copy(
				studying = true,
				selected = book,
				session = null,
				reattempting = false,
				sessionEnded = false,
				reviewSubmitting = false,
				message = null,
			)
			// The state is read before the request, so the session lands on that snapshot.
			mutable.value = mutable.value.copy(session = repository.study(book, account.id))
		}
	}

	private fun refreshStudy() {
		run {
			val current = mutable.value
			val book = current.selected ?: return@run
			val account = current.account ?: return@run
			val session = repository.study(book, account.id)
			mutable.value = current.copy(
				session = session,
				reattempting = false,
				sessionEnded = false,
				reviewSubmitting = false,
				studyError = null,
			)
		}
	}

}
