/*
 * Shows a modal bottom sheet that describes one vocabulary book and offers study and browse
 * actions. BookDetailSheet takes the catalog book and, when the user already has it, the owned
 * copy. The owned copy sets the progress card, the progress bar and the study button label, and
 * the catalog book sets the rest. The sheet body scrolls above a fixed column of two buttons, and
 * the busy flag disables both buttons together. The private helpers each draw the content of one
 * card or pill inside a Surface that the caller picks, and CoveragePillCard draws a small
 * label-over-value tile.
 */
package com.lorretec.study

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Passing null for owned means the book is not yet in the user's library. In that case the
 * progress card shows a not-added state and the progress bar is left out. dismiss is handed
 * straight to the sheet's dismiss request, and onRead and onStudy are handed straight to the two
 * buttons.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookDetailSheet(
    book: Book,
    owned: Book?,
    busy: Boolean,
    dismiss: () -> Unit,
    onRead: () -> Unit,
    onStudy: () -> Unit,
) {
    val palette = LorretecPalette.current
    // Keying rememberSaveable on book.id makes the coverage audit start collapsed again whenever a
    // different book is shown, while it still survives recreation for the same book. The
    // MutableState itself is passed down, so CoverageColumn can both read and flip it.
    val auditExpanded = rememberSaveable(book.id) { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // at a half-height state.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.surface,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    ) {
        // The sheet content is capped at 88% of the available height. It is split into a weighted
        // scrolling body and the action buttons, so the buttons stay in view however long the body
        // gets.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // weight(1f) gives this column only the height left after the button column is
            // measured. That bounded height is what lets verticalScroll scroll the overflow.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The cover is keyed by the track id, falling back to the book id.
                    HomeBookCover(
                        book = book.copy(trackId = book.trackId.ifBlank { book.id }),
                        width = 88.dp,
                        height = 120.dp,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A 999.dp corner radius is larger than half the pill's height, so
                            // both ends come out fully round.
                            Surface(shape = RoundedCornerShape(999.dp), color = palette.cobaltContainer) {
                                LanguagePillLabel(book, palette)
                            }
                            // The level pill appears only when the level text is non-blank, so
                            // books without a level show just the language pill.
                            if (BookPresentation.level(book).isNotBlank()) {
                                Surface(shape = RoundedCornerShape(999.dp), color = palette.surfaceSubtle) {
                                    LevelSubtleLabel(book, palette)
                                }
                            }
                        }
                        Text(
                            book.title,
                            style = HomeDesign.featureTitle,
                            color = palette.ink,
                        )
                        // ifBlank treats both empty and whitespace-only subtitles as missing and
                        // shows a fixed tagline in their place.
                        Text(
                            book.subtitle.ifBlank { "按单元循序学习 · FSRS 自动安排复习" },
                            style = HomeDesign.body,
                            color = palette.muted,
                        )
                    }
                }
                HorizontalDivider(color = palette.line)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, palette.line, RoundedCornerShape(16.dp)),
                        shape = RoundedCornerShape(16.dp),
                        color = palette.surfaceSubtle,
                    ) {
                        BookSizeCardContent(palette, book)
                    }
                    // When the book is owned, this card switches to the emerald container.
                    // BookProgressCardContent switches its text colors on the same condition, so
                    // the two stay matched.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, palette.line, RoundedCornerShape(16.dp)),
                        shape = RoundedCornerShape(16.dp),
                        color = if (owned != null) palette.emeraldContainer else palette.surfaceSubtle,
                    ) {
                        BookProgressCardContent(owned, palette)
                    }
                }
                if (owned != null) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The zero-count guard avoids a 0/0 division, which would give NaN. For
                        // example, learned 30 of count 120 gives 30f / 120 = 0.25.
                        CoreProgress(
                            progress = if (owned.count == 0) 0f else owned.learned.toFloat() / owned.count,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The caption notes that the figure counts distinct cards that have been
                        // practised, which is not the same as cards mastered.
                        Text(
                            "按已练习过的不同卡片统计，不代表全部掌握。",
                            style = HomeDesign.caption,
                            color = palette.muted,
                        )
                    }
                }
                // The coverage panel is shown only when the book carries coverage data. The
                // definitions label is chosen by prefix: "en" or "en-US" picks the
                // English-definitions label, and any other value, blank included, picks the
                // Chinese one.
                book.coverage?.let { coverage ->
                    val definitions = if (book.definitionLanguage.startsWith("en")) "英语释义" else "中文释义"
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, palette.line, RoundedCornerShape(18.dp)),
                        shape = RoundedCornerShape(18.dp),
                        color = palette.surface,
                    ) {
                        CoverageColumn(palette, auditExpanded, definitions, coverage)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "关于这本词书",
                        style = HomeDesign.sectionTitle,
                        fontWeight = FontWeight.Bold,
                        color = palette.ink,
                    )
                    // The text falls back in order: description, then subtitle, then a fixed line
                    // about imported personal books. The last one appears only when both fields
                    // are blank.
                    Text(
                        book.description.ifBlank { book.subtitle }.ifBlank { "导入的个人词书，保留原始卡片内容与学习记录。" },
                        style = HomeDesign.body,
                        color = palette.muted,
                    )
                    // For a partially covered book, the note compares the source list size with
                    // the matched count. For example, sourceCount 5000 with count 4200 tells the
                    // reader that 800 source words are not yet published.
                    if (book.partialCoverage) {
                        Text(
                            "来源范围 ${book.sourceCount} 词，当前已匹配 ${book.count} 词；这是部分覆盖，未匹配词尚未发布。",
                            style = HomeDesign.caption,
                            color = palette.muted,
                        )
                    }
                    // The sample flag adds this caption here and also changes the wording of the
                    // size card.
                    if (book.sample) {
                        Text(
                            "这本词书目前是小范围样本，不代表完整考试或等级词表。",
                            style = HomeDesign.caption,
                            color = palette.muted,
                        )
                    }
                }
            }
            // This column sits outside the scrolling body, so its buttons are always visible at
            // the bottom of the sheet.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // LearningButtonLabel gets the owned copy and may read null, so its wording can
                // depend on whether the book is already added. Both buttons are disabled while
                // busy is true.
                LearningButton(
                    onClick = onStudy,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    shape = RoundedCornerShape(16.dp),
                    content = { LearningButtonLabel(owned) },
                )
                // heightIn keeps the outline button at least 48.dp tall even when its label would
                // be shorter.
                ProductOutlineButton(
                    onClick = onRead,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                    content = { BrowseButtonLabel() },
                )
            }
        }
    }
}

/**
 * The label is drawn above the value, and both take their color from content. The label uses that
 * color at 78% alpha and a smaller, lighter font. clip comes before background so the fill follows
 * the rounded corners, and padding comes after background so the spacing sits inside the colored
 * area.
 */
@Composable
internal fun CoveragePillCard(
    label: String,
    value: String,
    background: Color,
    content: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(label, color = content.copy(alpha = 0.78f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Text(value, color = content, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** Language pill of the detail header. */
@Composable
private fun LanguagePillLabel(book: Book, palette: LorretecSemanticColors) {
    // The pill text comes from BookPresentation.language and is drawn in the on-cobalt color so it
    // reads against the cobaltContainer surface the caller supplies.
    Text(
        BookPresentation.language(book),
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = palette.onCobaltContainer,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
    )
}

/** Level pill, shown beside the language when the book has a level. */
@Composable
private fun LevelSubtleLabel(book: Book, palette: LorretecSemanticColors) {
    // This repeats the BookPresentation.level lookup that the caller used to decide whether to
    // show the pill at all.
    Text(
        BookPresentation.level(book),
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = palette.muted,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
    )
}

/** Size of the book: its word count, and the sample flag. */
@Composable
private fun BookSizeCardContent(palette: LorretecSemanticColors, book: Book) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("词量", color = palette.muted, style = HomeDesign.caption)
        // The count is shown as a plain number with its unit, taken from the catalog book rather
        // than the owned copy.
        Text("${book.count} 词", color = palette.ink, style = HomeDesign.bookTitle, fontWeight = FontWeight.ExtraBold)
        Text(if (book.sample) "样本词书" else "完整词书", color = palette.muted, style = HomeDesign.caption)
    }
}

/** Whether the book is already in the user's library, and how far it has got. */
@Composable
private fun BookProgressCardContent(owned: Book?, palette: LorretecSemanticColors) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The caption, the value and the footer all switch on owned. Owned books get the
        // on-emerald color to match the emerald container, and books not yet added fall back to
        // muted or ink.
        Text("我的进度", color = if (owned != null) palette.onEmeraldContainer else palette.muted, style = HomeDesign.caption)
        Text(
            if (owned != null) "${owned.learned} / ${owned.count}" else "未加入",
            color = if (owned != null) palette.onEmeraldContainer else palette.ink,
            style = HomeDesign.bookTitle,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(if (owned != null) "已在我的卡片" else "加入后开始记忆", color = if (owned != null) palette.onEmeraldContainer else palette.muted, style = HomeDesign.caption)
    }
}

/** Label of the browse button under the study button. */
@Composable
private fun BrowseButtonLabel() {
    // SemiBold weight sets this label apart from the button text, which has no explicit weight
    // here.
    Text("先浏览单词", fontWeight = FontWeight.SemiBold)
}
