/*
 * Builds the account page as an ordered run of sections in the caller's column: a title, an
 * account card, an optional error with a reload callback, account-dependent sections, a settings
 * group, an optional notice and a version footer. Which middle sections appear depends on
 * state.account and its passwordSetupRequired flag. The settingsOpen and profileOpen flags belong
 * to the caller and are passed down so child rows, or this page's link, can change them. Callbacks
 * are wrapped in remember, so recomposition reuses the same lambda while its key is unchanged.
 */
package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AccountPageContent(
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    settingsOpen: MutableState<Boolean>,
    vm: LibraryViewModel,
    profileOpen: MutableState<Boolean>,
) {
    Text(
        text = "我的",
        color = palette.ink,
        style = CoreDesign.title,
    )
    // Border and surface shape use the same 22.dp rounded corner, so the outline follows the
    // card's clipped edge.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(22.dp)),
        shape = RoundedCornerShape(22.dp),
        color = palette.surface,
        content = { AccountCard(palette, state) },
    )
    // The retry lambda calls vm.reload(); the flag passed beside it is false whenever a load is in
    // progress.
    state.error?.let { error ->
        CoreError(error, !state.loading, remember(vm) { { vm.reload() } })
    }
    // With no account, the sign-in row takes the place of every account section. The settings
    // group below is shown in all cases.
    state.account?.let { account ->
        if (!account.passwordSetupRequired) {
            CoreSettingsGroup(
                content = {
                    AccountProfileRow(
                        state,
                        profileOpen,
                    )
                },
            )
        }
        // This check excludes the two around it: an account that still needs a password gets this
        // notice and a link that sets settingsOpen to true, instead of the profile, activity and
        // journey sections.
        if (account.passwordSetupRequired) {
            ProductNotice(
                message = "邮箱已验证，请先设置登录密码。",
            )
            TextButton(
                onClick = remember(settingsOpen) { { settingsOpen.value = true } },
                content = AccountButtonLabels.setPasswordLink,
            )
        }
        if (!account.passwordSetupRequired) {
            // When stats is null, the learning activity group takes the place of the activity card.
            state.stats?.let {
                LearningActivityCard(
                    stats = it,
                    onShowDetails = remember(vm) { { vm.navigate(Destination.STATS) } },
                )
            } ?: CoreSettingsGroup { AccountScreenLearningContent(state, palette, vm) }
            Text(
                text = "学习与成长",
                color = palette.ink,
                style = HomeDesign.sectionTitle,
            )
            CoreSettingsGroup(
                content = {
                    AccountScreenJourneyContent(
                        state = state,
                        vm = vm,
                    )
                },
            )
        }
    } ?: CoreSettingsGroup { AccountSignInRow(vm) }
    CoreSettingsGroup(
        content = {
            AccountScreenSettingsContent(
                state = state,
                vm = vm,
                settingsOpen = settingsOpen,
            )
        },
    )
    // When a notice is present, it sits after the settings group and before the footer.
    state.notice?.let { ProductNotice(it) }
    // Fixed version footer, centred across the full width with small vertical padding.
    Text(
        text = "拾忆单词 · Android 2.0 (1.1.7)",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = LorretecSpace.small),
        color = palette.muted,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}
