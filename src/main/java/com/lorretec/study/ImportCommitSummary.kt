package com.lorretec.study

/**
 * Holds the counts of added, skipped and migrated items from an import commit.
 */
internal data class ImportCommitSummary(val added: Int, val skipped: Int, val migrated: Int)
