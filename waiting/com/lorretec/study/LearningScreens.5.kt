package com.lorretec.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small tile with a title, a highlighted value and a muted caption on a subtle surface.
@Composable
private fun InsightMetricTile(title: String, value: String, note: String, accent: Color, modifier: Modifier = Modifier) {
    val p = LorretecPalette.current
    // Clip comes before background so the fill gets rounded corners; padding comes after, so the
    // fill also covers the inset.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(p.surfaceSubtle)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(title, color = p.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        // Value and note stay on one line with an ellipsis, so long text cannot grow the tile; the
        // title can wrap.
        Text(
            value,
            color = accent,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            note,
            color = p.muted,
            fontSize = 10.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
