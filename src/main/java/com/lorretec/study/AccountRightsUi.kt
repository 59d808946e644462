/*
 * Shows an entry button for privacy and account rights and, once tapped, a dialog backed by the
 * view model's rights coordinator. AccountSupportEntry builds a RightsContext from the library
 * state, binds the coordinator to it, and refreshes it each time the dialog opens. It then reads
 * the coordinator's state back to spot a pending account-closure ticket. AccountRightsDialog keeps
 * the per-account form state and hands it to the content composable. It also shows a second
 * confirmation dialog that must be accepted before anything is submitted to the coordinator.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun AccountSupportEntry(
    state: LibraryUiState,
    vm: LibraryViewModel,
    compact: Boolean = false,
) {
    val p = LorretecPalette.current
    val server = state.server
    val account = state.account
    // Keyed on server and account id, so switching either resets the dialog to closed, while
    // rotation keeps it.
    val open = rememberSaveable(server, account?.id) { mutableStateOf(false) }
    // Rebuilt on every recomposition. The effects keyed on it only restart when origin, owner or
    // online status actually differ.
    val context = RightsContext(
        origin = state.server,
        owner = state.account?.id,
        online = !state.offline,
    )
    // Runs while the entry is shown, even with the dialog closed, so the coordinator follows
    // account or connectivity changes.
    LaunchedEffect(context) { vm.rights.bind(context) }
    if (compact) {
        TextButton(onClick = { open.value = true }) {
            Text("查看隐私政策与账号权利 ›", color = p.cobalt)
        }
    } else {
        ProductOutlineButton(
            onClick = { open.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("隐私、协议与账号权利", color = p.ink, fontWeight = FontWeight.Bold)
        }
    }
    // Everything below is composed only while the dialog is open. Closing it cancels these
    // effects, and reopening runs the refresh again.
    if (!open.value) return

    LaunchedEffect(context) {
        vm.rights.bind(context)
        vm.rights.refresh()
    }
    val rightsState by vm.rights.state.collectAsStateWithLifecycle()
    // The first closure ticket awaiting review counts as a submitted closure.
    val closure = rightsState.tickets.firstOrNull {
        it.kind == "close_account" && it.status == "pending_review"
    }
    // Fires once per new ticket id, including a ticket already in the list when the dialog opens.
    // It closes the dialog and tells the view model.
    LaunchedEffect(context, closure?.id) {
        if (closure != null) {
            open.value = false
            vm.closureSubmitted()
        }
    }
    AccountRightsDialog(
        state = rightsState,
        context = context,
        coordinator = vm.rights,
        onClose = { open.value = false },
    ) {
        // Null when there is no account or password setup is still required. Then neither the
        // toggle nor the error and notice lines appear.
        val consent = state.account
            ?.takeIf { !it.passwordSetupRequired }
            ?.transferConsent
        consent?.let {
            TextButton(
                onClick = { vm.setTransferConsent(!it) },
                enabled = !state.loading && !state.offline,
            ) {
                Text(if (it) "跨域转账允许" else "跨域转账拒绝")
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.notice?.let { Text(it, color = p.muted) }
        }
    }
}

@Composable
private fun AccountRightsDialog(
    state: RightsState,
    context: RightsContext,
    coordinator: RightsCoordinator,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    val p = LorretecPalette.current
    val haptic = LocalHapticFeedback.current
    // Which legal text the policy view shows, and whether it is open.
    val terms = rememberSaveable { mutableStateOf(false) }
    val policyOpen = rememberSaveable { mutableStateOf(false) }
    // Keyed on origin and owner, so a different account starts again from feedback with an empty
    // message.
    val selectedAction = rememberSaveable(context.origin, context.owner) {
        mutableStateOf("feedback")
    }
    val message = rememberSaveable(context.origin, context.owner) {
        mutableStateOf("")
    }
    // A plain remember, so a pending confirmation is lost on rotation or when the context changes.
    // The holder is handed to AccountRightsDialogContent.
    val confirmInput = remember(context) { mutableStateOf<RightsInput?>(null) }
    // mapOf keeps insertion order, so the options appear in this order.
    val actions = mapOf(
        "feedback" to "意见反馈",
        "erase_personal_data" to "申请删除个人数据",
        "close_account" to "申请注销账号",
    )
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("关闭") }
        },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = p.cobaltContainer,
                ) {
                    AccountRightsDialogTitle(p)
                }
                Text("隐私与账号权利", color = p.ink, fontWeight = FontWeight.ExtraBold)
            }
        },
        text = {
            AccountRightsDialogContent(
                state, p, content, context, message, terms, policyOpen, selectedAction, actions, haptic, confirmInput, coordinator,
            )
        },
        shape = RoundedCornerShape(26.dp),
        containerColor = p.surface,
    )

    // Drawn on top of the main dialog whenever a pending input is held.
    if (confirmInput.value != null) {
        AlertDialog(
            onDismissRequest = { confirmInput.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val input = confirmInput.value
                        confirmInput.value = null
                        // Checks the live coordinator state so a request already in flight is not sent twice.
                        if (input != null && !coordinator.state.value.busy) {
                            // The input is cleared first, so this dialog closes even when the busy
                            // check skips the submit.
                            coordinator.submit(input)
                        }
                    },
                    enabled = !state.busy && context.online && context.owner != null,
                ) { Text("确认提交", color = p.ink) }
            },
            dismissButton = {
                TextButton(onClick = { confirmInput.value = null }) { Text("返回") }
            },
            title = { Text("提交账号注销权益？") },
            text = { Text("提交后，您将无法登录私有服务。请确认您已了解后续影响。") },
        )
    }
}
