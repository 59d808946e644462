/*
 * Renders a fixed coral-tinted row label confirming a request for account cancellation.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun RowScope.ConfirmCancelLabel(colors: LorretecSemanticColors) = Text("确认申请注销", color = colors.coral)
