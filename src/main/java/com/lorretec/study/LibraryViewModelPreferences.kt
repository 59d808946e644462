/*
 * Hands new preferences to the repository's preference store without changing view state.
 */
package com.lorretec.study

internal fun LibraryViewModel.writePreferences(next: NativePreferences) {
    repository.preferences.write(next)
}
