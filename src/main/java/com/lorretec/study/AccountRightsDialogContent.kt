/*
 * Renders the body of an account-rights dialog: policy links, a request-kind selector, a message
 * field, submit and refresh buttons, and the list of existing tickets. The caller owns every
 * MutableState passed in (message, terms, policyOpen, kind, closureConfirmation), and this code
 * only writes to them. RightsState is read to decide visibility and enablement, and the
 * coordinator receives the submit and refresh calls. An account-closure request goes into
 * closureConfirmation rather than to coordinator.submit.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

/**
 * All editable values arrive as MutableState holders, so their values outlive this composable and
 * are shared with the caller and with the child composables that receive them.
 */
@Composable
internal fun AccountRightsDialogContent(
    state: RightsState,
    palette: LorretecSemanticColors,
    consentAction: @Composable () -> Unit,
    context: RightsContext,
    message: MutableState<String>,
    terms: MutableState<Boolean>,
    policyOpen: MutableState<Boolean>,
    kind: MutableState<String>,
    labels: Map<String, String>,
    haptics: HapticFeedback,
    closureConfirmation: MutableState<RightsInput?>,
    coordinator: RightsCoordinator
) {
    // The height is capped at 520dp and the column scrolls, so long ticket lists stay inside the
    // dialog; imePadding keeps the text field above the on-screen keyboard.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()).imePadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The progress bar appears only while the current state is busy.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = palette.cobalt)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons set policyOpen; terms decides which document is meant: false for the
            // privacy summary, true for the license agreement.
            ProductOutlineButton({ terms.value = false; policyOpen.value = true }, Modifier.weight(1f)) { Text("隐私概要") }
            ProductOutlineButton({ terms.value = true; policyOpen.value = true }, Modifier.weight(1f)) { Text("许可协议") }
        }
        consentAction()
        // The legal panel is drawn only when state.legal is non-null, and it receives policyOpen
        // and terms so it can react to the buttons above.
        state.legal?.let { legal ->
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), palette.surfaceSubtle, border = BorderStroke(1.dp, palette.line)) {
                AccountRightsDialogPolicyContent(legal, palette, policyOpen, terms)
            }
        }
        // The hint uses cobalt colours for "feedback" and coral colours for every other kind
        // value, including one that matches no label key.
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (kind.value == "feedback") palette.cobaltContainer else palette.coralContainer,
            border = BorderStroke(1.dp, if (kind.value == "feedback") palette.cobalt.copy(alpha = 0.3f) else palette.coral.copy(alpha = 0.35f))
        ) { AccountRightsDialogHint(palette, kind) }
        // Without an owner, only the login notice is shown, and the selector, field, buttons and
        // tickets are hidden. The notice and error below still appear.
        if (context.owner == null) ProductNotice("登录后可提交和查询本人申请。", false)
        else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One option is drawn per label entry, in map iteration order. For example, a
                // selected "close_account" option gets a coral container and a 1.5dp coral border,
                // while an unselected option gets a 1dp line border.
                labels.forEach { (key, value) ->
                    val selected = kind.value == key
                    Surface(
                        onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); kind.value = key },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        shape = RoundedCornerShape(12.dp),
                        color = if (selected && key != "feedback") palette.coralContainer else if (selected) palette.cobaltContainer else palette.surfaceSubtle,
                        border = BorderStroke(
                            if (selected) 1.5.dp else 1.dp,
                            if (selected && key != "feedback") palette.coral else if (selected) palette.cobalt else palette.line
                        )
                    ) { AccountRightsDialogOption(selected, value, key != "feedback", palette) }
                }
            }
            // Each edit keeps at most 2000 characters, so pasting 2500 keeps the first 2000. The
            // field is disabled while busy or offline.
            OutlinedTextField(message.value, { message.value = it.take(2000) }, Modifier.fillMaxWidth(), enabled = !state.busy && context.online, label = { Text("这里写下说明（可留空）") }, minLines = 2, shape = RoundedCornerShape(14.dp))
            state.pending?.let { ProductNotice("有提交结果待核对，编号：${it.id}。请先查询，或以原内容重试。", false) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Feedback needs at least 5 characters after trimming, so "  hi  " keeps the
                // button disabled. Other kinds may be submitted with an empty message. The click
                // re-checks the coordinator's current busy flag as well as the enabled state.
                LearningButton(
                    onClick = {
                        if (closureConfirmation.value == null && !coordinator.state.value.busy) {
                            // Feedback carries an empty confirmation; every other kind carries its
                            // label, and getValue throws if kind.value is not a key of labels.
                            val input = RightsInput(
                                kind = kind.value,
                                message = message.value,
                                confirm = if (kind.value == "feedback") "" else labels.getValue(kind.value)
                            )
                            // Account closure is held back until the user confirms it
                            if (kind.value == "close_account") closureConfirmation.value = input else coordinator.submit(input)
                        }
                    },
                    Modifier.weight(1f),
                    enabled = !state.busy && context.online && (kind.value != "feedback" || message.value.trim().length >= 5),
                    containerColor = if (kind.value == "feedback") palette.cobalt else palette.coral
                ) { Text("提交申请") }
                // Refresh uses the same enablement rule as the text field.
                ProductOutlineButton({ coordinator.refresh() }, Modifier.weight(1f), !state.busy && context.online) { Text("查询进度") }
            }
            if (!context.online) ProductNotice("离线中，申请尚未提交；恢复网络后再查询或操作。", true)
            // Each ticket row receives the coordinator, state, context and labels, so the row can
            // issue its own actions.
            state.tickets.forEach { Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), palette.surfaceSubtle, border = BorderStroke(1.dp, palette.line)) { TicketRowContent(it, palette, coordinator, state, context, labels) } }
        }
        // The notice and error are shown at the bottom whether or not anyone is signed in.
        state.notice?.let { ProductNotice(it, false) }
        state.error?.let { ProductNotice(it, true) }
    }
}
