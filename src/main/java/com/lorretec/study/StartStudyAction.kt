/*
 * Invoking this callback starts studying its book via the view model.
 */
package com.lorretec.study

private class StartStudyAction(
    private val vm: LibraryViewModel,
    private val book: Book,
) : () -> Unit {
override fun invoke() {
    vm.startStudy(book)
}
}
