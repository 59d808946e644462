/*
 * Closes the repository only after each non-null job has finished.
 */
package com.lorretec.study

import kotlinx.coroutines.Job

internal suspend fun LibraryViewModel.closeAfterWork(work: Job?, challenge: Job?) {
    work?.join()
    challenge?.join()
    repository.close()
}
