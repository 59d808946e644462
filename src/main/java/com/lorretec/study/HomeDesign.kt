/*
 * Holds the home screen's spacing, colours and text styles, and maps snapshot, book and error
 * flags to a HomeReadState.
 */
package com.lorretec.study

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 首页的色彩、字级、间距。 */
object HomeDesign {
    val gutter = 20.dp 
    val section = 24.dp

    /**
     * Colour getters read LorretecPalette.current, so they must be called during composition and
     * follow palette changes.
     */
    val canvas
        @Composable get() = LorretecPalette.current.canvas
    val surface
        @Composable get() = LorretecPalette.current.surface
    val tint
        @Composable get() = LorretecPalette.current.surfaceSubtle
    val ink
        @Composable get() = LorretecPalette.current.ink
    val muted
        @Composable get() = LorretecPalette.current.muted
    val line
        @Composable get() = LorretecPalette.current.line

    val sectionTitle = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
    val bookTitle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    val body = TextStyle(fontSize = 14.sp, lineHeight = 22.sp)
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    val featureTitle = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 34.sp)
    /**
     * The "tnum" font feature asks for tabular figures, so every digit takes the same width and
     * numbers don't shift sideways as they change.
     */
    val number = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 42.sp, fontFeatureSettings = "tnum")
}

/** 有快照时按是否有书决定内容或空；无快照时有错误即失败，否则仍在加载。 */
internal fun homeReadState(hasSnapshot: Boolean, hasBooks: Boolean, error: String?): HomeReadState {
    // The snapshot is checked first, so an error is ignored once data exists: hasSnapshot=true,
    // hasBooks=true, error="x" still gives CONTENT.
    if (hasSnapshot) {
        return if (hasBooks) HomeReadState.CONTENT else HomeReadState.EMPTY
    }
    // Without a snapshot, any non-null error gives FAILED. A null error means the data is still
    // LOADING.
    return if (error != null) HomeReadState.FAILED else HomeReadState.LOADING
}
