/*
 * Invoking this callback opens its stored book via the view model.
 */
package com.lorretec.study

private class OpenBookAction(
    private val vm: LibraryViewModel,
    private val book: Book,
) : () -> Unit {
override fun invoke() {
    vm.open(book)
}
}
