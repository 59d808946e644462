/*
 * Draws a small decorative book cover on a Compose Canvas, sized by the caller. Three colors are
 * chosen from the book's code, or from keywords in its title when the code is not one of five
 * known values. Shapes are layered first: background, spine, arc and outline. Three text rows are
 * then drawn through one Android Paint, which is reconfigured before each row. Semantics are
 * cleared, so accessibility services skip the cover.
 */
package com.lorretec.study

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun HomeBookCover(
    book: Book,
    width: Dp = 56.dp,
    height: Dp = 76.dp
) {
    val code = BookPresentation.code(book)
    // The first color is the gradient's middle and the second its darker ends. The accent colors
    // only the header row.
    val (first, second, accent) = when (code) {
        "ja" -> Triple(Color(0xFF6D28D9), Color(0xFF4C1D95), Color(0xFFEDE9FE))
        "ko" -> Triple(Color(0xFF0D9488), Color(0xFF115E59), Color(0xFFCCFBF1))
        "fr" -> Triple(Color(0xFF2563EB), Color(0xFF1E40AF), Color(0xFFDBEAFE))
        "de" -> Triple(Color(0xFFEA580C), Color(0xFF9A3412), Color(0xFFFFEDD5))
        "es" -> Triple(Color(0xFFD97706), Color(0xFF92400E), Color(0xFFFEF3C7))
        else -> {
            // Lowercasing with Locale.ROOT lets "CET6" or "IELTS" match whatever the case and
            // avoids locale-specific case rules. The branches are tested in order, so a title
            // containing both cet6 and ielts takes the first triple.
            val title = book.title.lowercase(Locale.ROOT)
            when {
                "六级" in title || "cet6" in title -> Triple(Color(0xFF059669), Color(0xFF065F46), Color(0xFFD1FAE5))
                "雅思" in title || "ielts" in title -> Triple(Color(0xFF6D28D9), Color(0xFF4C1D95), Color(0xFFEDE9FE))
                "高中" in title -> Triple(Color(0xFFD97706), Color(0xFF92400E), Color(0xFFFEF3C7))
                else -> Triple(Color(0xFF2563EB), Color(0xFF1E40AF), Color(0xFFDBEAFE))
            }
        }
    }
    val mark = BookPresentation.mark(book)

    Canvas(
        modifier = Modifier
            .size(width, height)
            .clearAndSetSemantics { },
    ) {
        val w = size.width
        val h = size.height
        val outerRadius = 9.dp.toPx()

        // The diagonal gradient runs from the top-left to the bottom-right, dark at both ends and
        // lighter in the middle.
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(second, first, second),
                start = Offset.Zero,
                end = Offset(w, h),
            ),
            cornerRadius = CornerRadius(outerRadius, outerRadius),
        )
        // This is the spine strip on the left edge, 11% of the width. On the default 56dp cover it
        // is about 6.2dp wide.
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.White.copy(alpha = .24f),
                    Color.Black.copy(alpha = .18f),
                    Color.White.copy(alpha = .14f),
                ),
                startX = 0f,
                endX = w * .11f,
            ),
            size = androidx.compose.ui.geometry.Size(w * .11f, h),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
        )
        // The stroked circle is centered near the top-right corner, so much of it falls outside
        // the cover and it reads as an arc.
        drawCircle(
            color = Color.White.copy(alpha = .10f),
            radius = w * .44f,
            center = Offset(w * .96f, h * .06f),
            style = Stroke(width = w * .12f),
        )
        drawRoundRect(
            color = Color.White.copy(alpha = .20f),
            style = Stroke(width = 1.dp.toPx()),
            cornerRadius = CornerRadius(outerRadius, outerRadius),
        )

        // A native Paint is used because the text is drawn on the native canvas. Its size is in
        // pixels and scales with the width.
        val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent.toArgb()
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = w * .105f
        }
        // A blank code shows "BOOK" in place of the code.
        drawContext.canvas.nativeCanvas.drawText(
            "LORRETEC · ${code.uppercase(Locale.ROOT).ifBlank { "BOOK" }}",
            w * .18f,
            h * .20f,
            innerPaint,
        )

        innerPaint.color = android.graphics.Color.WHITE
        innerPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // Marks longer than four characters start smaller.
        innerPaint.textSize = w * if (mark.length > 4) .21f else .29f
        val safeMark = mark.take(7)
        val markWidth = innerPaint.measureText(safeMark)
        // For example, with w = 100px the limit is 72px. If the mark measures 90px, the size is
        // scaled by 72/90 = 0.8, from 21 to 16.8.
        if (markWidth > w * .72f) innerPaint.textSize *= w * .72f / innerPaint.measureText(safeMark)
        drawContext.canvas.nativeCanvas.drawText(safeMark, w * .18f, h * .50f, innerPaint)

        drawRoundRect(
            color = Color.White.copy(alpha = .72f),
            topLeft = Offset(w * .18f, h * .57f),
            size = androidx.compose.ui.geometry.Size(w * .24f, 2.2f.dp.toPx()),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
        )

        innerPaint.color = Color.White.copy(alpha = .92f).toArgb()
        innerPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        innerPaint.textSize = w * .105f
        // Only a positive count is shown. Zero or a negative count shows the fixed label instead.
        drawContext.canvas.nativeCanvas.drawText(
            if (book.count > 0) "${book.count} 词" else "拾忆词书",
            w * .18f,
            h * .87f,
            innerPaint,
        )
    }
}
