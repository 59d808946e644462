package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Fixed button labels of the account and password screens, shared as singletons. */
internal object AccountButtonLabels {
    /** The account page's button to the settings where the password is set. */
    val setPasswordLink: @Composable RowScope.() -> Unit = { Text("去设置密码", fontWeight = FontWeight.Bold) }

    /** The password dialog's save button. */
    val savePassword: @Composable RowScope.() -> Unit = { Text("保存密码", fontWeight = FontWeight.Bold) }
}
