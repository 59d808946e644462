/*
 * Picks the label from granted: withdraw cross-border data consent when true, otherwise consent
 * and enable cloud sync.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun RowScope.SupportConsentLabel(granted: Boolean) = Text(if (granted) "撤回个人信息出境同意" else "同意个人信息出境并开启云同步")
