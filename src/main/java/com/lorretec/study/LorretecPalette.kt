/*
 * Single entry point for theme-provided semantic colors, readable only during composition.
 */
package com.lorretec.study

import androidx.compose.runtime.Composable

// 组件通过这个入口读取当前的语义配色（来自 LocalLorretecColors）。

object LorretecPalette {

    val current: LorretecSemanticColors

        @Composable

        get() = LocalLorretecColors.current

}
