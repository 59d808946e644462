package com.lorretec.study

/**
 * Opens the challenge of book through vm.openChallenge.
 */
internal fun openChallenge(vm: LibraryViewModel, book: Book) {
    vm.openChallenge(book)
}
