/*
 * Shows a modal bottom sheet where the user picks a language, a level bucket and a sort order for
 * a book list. Choices live in saveable draft state and leave the sheet only through apply, in the
 * order language, level, sort. The level options are recomputed from the books for the draft
 * language, and the header badge counts matches by running BookLibraryPolicy.visible on the
 * drafts. Dismissing calls dismiss and hands no drafts out, so the caller's values are unchanged.
 */
package com.lorretec.study

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * language, level and sort are the caller's current values and only seed the drafts; an empty
 * language or level is shown as the "all" choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BookFilterSheet(
    books: List<Book>,
    language: String,
    level: String,
    sort: String,
    dismiss: () -> Unit,
    apply: (String, String, String) -> Unit
) {
    val palette = LorretecPalette.current
    val haptics = LocalHapticFeedback.current
    // Selections are kept as drafts and only handed back when applied.
    var draftLanguage by rememberSaveable { mutableStateOf(language) }
    // rememberSaveable has no keys here, so the parameters are read only when the draft is first
    // created; later changes to them while the sheet stays composed do not reset the drafts.
    var draftLevel by rememberSaveable { mutableStateOf(level) }
    var draftSort by rememberSaveable { mutableStateOf(sort) }
    // A blank draft language keeps every book. For example, buckets "A1", "A1", "B2" give ["A1",
    // "B2"] in first-seen order. Blank buckets are dropped so they do not add a second chip beside
    // the leading "all" chip.
    val levelsForLanguage = books
        .filter { draftLanguage.isBlank() || BookPresentation.language(it) == draftLanguage }
        .map { BookPresentation.levelBucket(it) }
        .filter { it.isNotBlank() }
        .distinct()
    // Skipping the partially expanded state makes the sheet open straight to full height, which
    // suits the fixed 0.88 height fraction below.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = palette.surface
    ) {
        // Padding is applied in order: horizontal inset, then the navigation bar inset, then an
        // extra 16.dp below it.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.88f)
                .padding(horizontal = 24.dp).navigationBarsPadding().padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the heading take the width left over after the count badge is
                // measured.
                Column(Modifier.weight(1f)) {
                    ProductHeading(
                        title = "筛选与排序",
                        subtitle = "选择范围后再应用，关闭面板不会改变当前结果。"
                    )
                }
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = palette.cobaltContainer
                ) {
                    // Recomputed on every recomposition from the drafts, so it follows each chip
                    // tap. The empty query means the count reflects only language, level and sort,
                    // not any search text.
                    val count = BookLibraryPolicy.visible(books, query = "", language = draftLanguage, level = draftLevel, sort = draftSort).size
                    Text("$count 本匹配", Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = palette.onCobaltContainer, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Weighting the scrolling column gives it the height between the header and the button
            // row, so the buttons stay visible however many options there are.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("语言", color = palette.ink, style = HomeDesign.sectionTitle)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The leading empty string is the "all languages" option. distinct keeps the
                    // first-seen order of the books' languages.
                    val languages = listOf("") + books.map { BookPresentation.language(it) }.distinct()
                    languages.forEach { option ->
                        val selected = draftLanguage == option
                        // Changing language clears the level, because the old bucket may not
                        // appear in the new language's level list.
                        Surface(
                            onClick = {
                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                draftLanguage = option
                                draftLevel = ""
                            },
                            shape = RoundedCornerShape(999.dp),
                            color = if (selected) palette.cobalt else palette.surfaceSubtle,
                            border = BorderStroke(1.dp, if (selected) palette.cobalt else palette.line)
                        ) {
                            Text(
                                option.ifBlank { "全部语言" },
                                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (selected) MaterialTheme.colorScheme.onPrimary else palette.ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                HorizontalDivider(color = palette.line)
                Text("等级与范围", color = palette.ink, style = HomeDesign.sectionTitle)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Level chips use the container colours and a thicker border when selected,
                    // unlike the solid fill used for language chips.
                    listOf("").plus(levelsForLanguage).forEach { option ->
                        val selected = draftLevel == option
                        Surface(
                            onClick = {
                                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                draftLevel = option
                            },
                            shape = RoundedCornerShape(999.dp),
                            color = if (selected) palette.cobaltContainer else palette.surfaceSubtle,
                            border = BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) palette.cobalt else palette.line)
                        ) {
                            Text(
                                option.ifBlank { "全部等级" },
                                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (selected) palette.onCobaltContainer else palette.ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                HorizontalDivider(color = palette.line)
                Text("排列方式", color = palette.ink, style = HomeDesign.sectionTitle)
                // Each sorting entry is destructured into an id, which is stored in the draft, and
                // a label, which is shown to the user.
                BookLibraryPolicy.sorting.forEach { (id, label) ->
                    val selected = draftSort == id
                    ProductChoiceRow(
                        title = label,
                        selected = selected,
                        onSelect = { draftSort = id }
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reset only rewrites the drafts to empty language and level and the "catalog"
                // sort. Nothing reaches the caller until apply is pressed.
                ProductOutlineButton(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        draftLanguage = ""
                        draftLevel = ""
                        draftSort = "catalog"
                    },
                    modifier = Modifier.weight(1f).heightIn(min = LorretecSpace.control)
                ) { Text("重置") }
                // With weights 2f against 1f, apply takes two thirds of the row. This handler does
                // not call dismiss, so closing the sheet after applying is left to whatever the
                // caller does in apply.
                LearningButton(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        apply(draftLanguage, draftLevel, draftSort)
                    },
                    modifier = Modifier.weight(2f).heightIn(min = LorretecSpace.control)
                ) { Text("应用") }
            }
        }
    }
}
