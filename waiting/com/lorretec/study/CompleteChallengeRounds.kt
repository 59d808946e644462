package com.lorretec.study

/**
 * A null page saves nothing, but the pending challenge is still cleared.
 */
private suspend fun LibraryRepository.completeChallengeRounds(page: ChallengePage?, pending: PendingChallenge) {
    page?.let { saveRound(pending.owner, it, pending.server) }
    challenges.clear(pending)
}
