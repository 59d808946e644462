/*
 * Fetches the account's deck overview straight from the repository, without touching view state.
 */
package com.lorretec.study

internal suspend fun LibraryViewModel.fetchAuthenticateOverview(account: Account): DeckOverview = repository.overview(account.id)
