/*
 * Fixed dp spacing and size constants, from 8 dp gaps to a 680 dp content width.
 */
package com.lorretec.study

import androidx.compose.ui.unit.dp

object LorretecSpace {
    val small = 8.dp
    val medium = 12.dp
    val gap = 16.dp
    val page = 20.dp
    val section = 24.dp
    val contentWidth = 680.dp
    val row = 64.dp
    val control = 52.dp
}
