/*
 * Bundles a Uri with the typedApkg flag into one immutable value.
 */
package com.lorretec.study

import android.net.Uri

data class ExternalApkgRequest(
    val uri: Uri,
    val typedApkg: Boolean
)
