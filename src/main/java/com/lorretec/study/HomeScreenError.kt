/*
 * Shows the given error string as full-width body text in the theme's onErrorContainer color, with
 * the same padding as the other home messages.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenError(err: String) {
    Text(
        err,
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = HomeDesign.body
    )
}
