/*
 * Renders the body of one rights ticket. A header row shows the ticket kind and its status,
 * followed by the notice text and the ticket id. Tickets in some statuses also get a withdraw
 * button, which hands the ticket id to the coordinator.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TicketRowContent(
    ticket: RightsTicket,
    colors: LorretecSemanticColors,
    coordinator: RightsCoordinator,
    state: RightsState,
    context: RightsContext,
    labels: Map<String, String>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the raw kind string when labels has no entry for it.
            Text(
                labels[ticket.kind] ?: ticket.kind,
                color = colors.ink,
                fontWeight = FontWeight.Bold
            )
            // Only withdrawn and pending_review get fixed wording; any other status is shown raw
            // after a processing prefix, e.g. "verified" becomes "处理中：verified".
            Text(
                when (ticket.status) {
                    "withdrawn" -> "已撤回"
                    "pending_review" -> "待人工处理，尚未执行"
                    else -> "处理中：${ticket.status}"
                },
                color = colors.cobalt,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            ticket.notice,
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Text("编号：${ticket.id}", color = colors.muted, fontSize = 11.sp)
        // Withdrawal is offered only for these three statuses, so withdrawn and any unlisted
        // status show no button.
        if (ticket.status in listOf("pending_review", "needs_information", "verified")) {
            // The button is enabled only when the coordinator is not busy and the context is
            // online.
            TextButton(
                onClick = { coordinator.withdraw(ticket.id) },
                enabled = !state.busy && context.online,
                content = { AccountRightsDialogRevokeLabel(colors) }
            )
        }
    }
}
