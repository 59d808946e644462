/*
 * Shows the policy revision and notice, plus an expandable section that lists either the terms or
 * the privacy entries. Both MutableState values are owned by the caller, and the button here only
 * closes the section, never opens it.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AccountRightsDialogPolicyContent(
    legal: RightsLegal,
    colors: LorretecSemanticColors,
    policyOpen: MutableState<Boolean>,
    terms: MutableState<Boolean>
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // A different prefix is shown when the policy copy is the locally bundled draft instead of
        // the regular revision.
        Text((if (legal.localDraft) "本机随包政策版本：" else "政策版本：") + legal.revision, color = colors.cobalt, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        Text(legal.notice, color = colors.muted, style = MaterialTheme.typography.bodySmall)
        if (policyOpen.value) {
            HorizontalDivider(color = colors.line)
            (if (terms.value) legal.terms else legal.privacy).forEach { (title, body) ->
                Text(title, color = colors.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(body, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Setting the shared flag to false hides this section on the next recomposition and
            // returns to the request form.
            TextButton(onClick = { policyOpen.value = false }) { Text("继续申请") }
        }
    }
}
