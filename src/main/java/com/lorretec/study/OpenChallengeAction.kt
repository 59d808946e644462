package com.lorretec.study

/**
 * Opens the challenge of book through vm.openChallenge.
 */
internal fun OpenChallengeAction(vm: LibraryViewModel, book: Book) {
    vm.openChallenge(book)
}
