/*
 * Checks that PrivacyConsent stores the accepted revision of a document and accepts only that
 * revision afterwards, never a null document.
 */
package com.lorretec.study

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun recordedRevisionIsAcceptedUntilTheDocumentChanges() {
        val first = PrivacyConsent.Document("2026-01", "notice", emptyList())
        assertFalse(PrivacyConsent.accepted(context, first))
        assertTrue(PrivacyConsent.record(context, first))
        assertTrue(PrivacyConsent.accepted(context, first))
        // copy changes only the revision, which is enough to void the recorded acceptance.
        assertFalse(PrivacyConsent.accepted(context, first.copy(revision = "2026-02")))
        assertFalse("no document is never accepted", PrivacyConsent.accepted(context, null))
    }
}
