package com.lorretec.study

/**
 * Binds book to vm.openChallenge; fits any parameter typed () -> Unit.
 */
private class OpenChallengeAction(
    private val vm: LibraryViewModel,
    private val book: Book,
) : () -> Unit {
override fun invoke() {
    vm.openChallenge(book)
}
}
