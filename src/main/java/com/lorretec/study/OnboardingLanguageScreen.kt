/*
 * Shows a first-run screen where the user picks a first study language from a fixed list of six,
 * laid out as a two-column grid of tiles, each with a per-language book count. The workspace
 * function at the bottom turns the stored language name into a list id and passes it as the
 * starting selection. The screen keeps the chosen id in saveable state, and each tile's click
 * overwrites it. The confirm button resolves that id back to a spec and reports its id and name.
 * The workspace then stores the name and ends onboarding, and skipping ends onboarding without
 * changing the language.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 新用户引导：选择首个学习语种。
 */

val LORRETEC_SIX_LANGUAGES: List<OnboardingLanguageSpec> = listOf(
    OnboardingLanguageSpec(
        id = "english",
        code = "en",
        name = "英语",
        nativeLabel = "ENGLISH",
        badgeLabel = "Aa",
        tagline = "四六级 · 雅思 · CEFR 分级",
        badgeBg = Color(0xFFDBEAFE),
        badgeFg = Color(0xFF1D4ED8),
    ),
    OnboardingLanguageSpec(
        id = "japanese",
        code = "ja",
        name = "日语",
        nativeLabel = "日本語",
        badgeLabel = "あ",
        tagline = "JLPT N5 → N1 · 生活常用",
        badgeBg = Color(0xFFFCE7F3),
        badgeFg = Color(0xFFBE185D),
    ),
    OnboardingLanguageSpec(
        id = "german",
        code = "de",
        name = "德语",
        nativeLabel = "DEUTSCH",
        badgeLabel = "Ää",
        tagline = "日常动词 · 生活名词 · 词典",
        badgeBg = Color(0xFFFEF3C7),
        badgeFg = Color(0xFFB45309),
    ),
    OnboardingLanguageSpec(
        id = "french",
        code = "fr",
        name = "法语",
        nativeLabel = "FRANÇAIS",
        badgeLabel = "Çç",
        tagline = "主题动词 · 生活名词 · 词典",
        badgeBg = Color(0xFFE0E7FF),
        badgeFg = Color(0xFF4338CA),
    ),
    OnboardingLanguageSpec(
        id = "spanish",
        code = "es",
        name = "西班牙语",
        nativeLabel = "ESPAÑOL",
        badgeLabel = "Ññ",
        tagline = "主题动词 · 生活名词 · 词典",
        badgeBg = Color(0xFFFFEDD5),
        badgeFg = Color(0xFFC2410C),
    ),
    OnboardingLanguageSpec(
        id = "korean",
        code = "ko",
        name = "韩语",
        nativeLabel = "한국어",
        badgeLabel = "한",
        tagline = "核心表达 · 开放词典",
        badgeBg = Color(0xFFD1FAE5),
        badgeFg = Color(0xFF047857),
    ),
)

/**
 * Full onboarding screen with a hero card, a question header, the language grid, a confirm button
 * and a skip link. It holds only the selected id itself and hands the result out through onConfirm
 * or onSkip. While busy is true, the tiles, the confirm button and the skip link are all disabled.
 */
@Composable
fun OnboardingLanguageScreen(
    books: List<Book>,
    initialId: String = "english",
    busy: Boolean = false,
    onConfirm: (languageId: String, languageName: String) -> Unit,
    onSkip: () -> Unit,
) {
    val palette = LorretecPalette.current
    // A blank initialId becomes "english", so some tile starts selected. rememberSaveable uses
    // initialId only on first composition and keeps the chosen id across configuration changes and
    // process recreation, so a later initialId from the caller does not override the user's pick.
    var selectedId by rememberSaveable { mutableStateOf(initialId.ifBlank { "english" }) }
    // Counts books per value of BookPresentation.language, and recalculates only when the books
    // list changes. The grid looks these counts up by spec.name, so a language gets a count only
    // when that function returns exactly the spec's display name.
    val perLanguageCount: Map<String, Int> = remember(books) {
        books.groupingBy { BookPresentation.language(it) }.eachCount()
    }

    // The outer box fills the screen with the canvas colour and centres the capped-width column at
    // the top on wide screens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.canvas),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width cap is applied before fillMaxSize, so the column never exceeds contentWidth.
        // verticalScroll keeps the button and skip link reachable on short screens.
        Column(
            modifier = Modifier
                .widthIn(max = LorretecSpace.contentWidth)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The hero border uses the palette line colour in dark mode and a fixed light blue in
            // light mode. Clip comes before background so the gradient keeps the 24dp rounded
            // corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(
                        Brush.linearGradient(
                            colors = listOf(palette.heroStart, palette.heroEnd),
                        ),
                    )
                    .border(
                        1.dp,
                        if (palette.isDark) palette.line else Color(0xFFD8E4FA),
                        RoundedCornerShape(24.dp),
                    )
                    .padding(20.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A 999dp corner radius turns the surface into a pill whatever its height.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = palette.heroChipBg,
                        border = BorderStroke(1.dp, palette.heroChipBorder),
                    ) {
                        Text(
                            text = "LORRETEC 2.0 · 科学记忆工作台",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                            color = palette.heroOnSurface,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        text = "把学过的，变成自己的。",
                        color = palette.heroOnSurface,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 32.sp,
                    )
                    // The "6 大语种" wording is fixed text and must be kept in step with
                    // LORRETEC_SIX_LANGUAGES.
                    Text(
                        text = "涵盖英、日、德、法、西、韩 6 大语种核验词书。" +
                            "融合 FSRS 动态记忆算法与 Anki 原生牌组，留住每一次积累。",
                        color = palette.heroMuted,
                        style = HomeDesign.body,
                    )
                }
            }
            // Section header with a pill label, the question and a one-line explanation.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = palette.cobaltContainer,
                ) {
                    Text(
                        text = "给新的积累，选一个方向",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = palette.onCobaltContainer,
                        fontWeight = FontWeight.Bold,
                        style = HomeDesign.caption,
                    )
                }
                // Marked as a heading so screen readers can jump straight to the question.
                Text(
                    text = "你想先学哪种语言？",
                    modifier = Modifier.semantics { heading() },
                    color = palette.ink,
                    style = HomeDesign.featureTitle,
                )
                Text(
                    text = "已接入 6 大语种真实词库，之后随时都能在词书广场切换或导入自己的 Anki 牌组。",
                    color = palette.muted,
                    style = HomeDesign.body,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // chunked(2) splits the six specs into three rows of two. Each tile takes weight
                // 1f, so the two tiles in a row share its width equally, and a lone tile in a row
                // would take the full width.
                LORRETEC_SIX_LANGUAGES.chunked(2).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the tile whose id equals selectedId is highlighted, and tapping any
                        // tile replaces the selection, which gives single-choice behaviour.
                        row.forEach { spec ->
                            val isSelected = selectedId == spec.id
                            // 没有任何词书时不显示数量
                            val bookCount = if (books.isEmpty()) null else perLanguageCount[spec.name] ?: 0
                            OnboardingLanguageTile(
                                spec = spec,
                                bookCount = bookCount,
                                selected = isSelected,
                                enabled = !busy,
                                onClick = { selectedId = spec.id },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
            // This is recomputed on every recomposition, so it always follows selectedId. An id
            // not found in the list (for example a non-blank initialId that matches no spec) falls
            // back to the first entry, English.
            val chosenSpec = LORRETEC_SIX_LANGUAGES.firstOrNull { it.id == selectedId }
                ?: LORRETEC_SIX_LANGUAGES.first()
            // Confirm sends both the id and the display name of the resolved spec. It is disabled
            // while busy so a pending confirmation cannot be fired twice.
            LearningButton(
                onClick = { onConfirm(chosenSpec.id, chosenSpec.name) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp),
                enabled = !busy,
                shape = RoundedCornerShape(16.dp),
            ) {
                // The label names the current choice, for example "选好了，开始探索 日语" after tapping the
                // Japanese tile.
                Text(
                    text = "选好了，开始探索 ${chosenSpec.name}",
                    color = Color.White,
                    style = HomeDesign.bookTitle,
                )
                Spacer(Modifier.width(8.dp))
                // The arrow is decorative, and the adjacent text already describes the action, so
                // it has no content description.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
            }
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Skip calls onSkip without any language, so the selection is dropped.
                TextButton(
                    onClick = onSkip,
                    enabled = !busy,
                ) {
                    Text(
                        text = "先看看，稍后再选",
                        color = palette.cobalt,
                        fontWeight = FontWeight.SemiBold,
                        style = HomeDesign.body,
                    )
                }
            }
        }
    }
}

/**
 * One selectable language card: a badge and a status pill on top, then the name, native label and
 * tagline. Selection state and the count come from the caller, and clicks are only reported back
 * through onClick.
 */
@Composable
private fun OnboardingLanguageTile(
    spec: OnboardingLanguageSpec,
    bookCount: Int?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LorretecPalette.current
    // A selected tile gets a thicker cobalt border. Its fill is the cobalt container at reduced
    // alpha, 0.35 in dark mode and 0.45 in light mode, so it stays tinted rather than solid.
    val borderColor = if (selected) palette.cobalt else palette.line
    val borderWidth = if (selected) 2.dp else 1.dp
    val containerColor = if (selected) {
        palette.cobaltContainer.copy(alpha = if (palette.isDark) 0.35f else 0.45f)
    } else {
        palette.surface
    }
    // Clip comes before border and clickable so the ripple and the touch area follow the 18dp
    // rounded shape. Role.RadioButton tells accessibility services this is one option in a group.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(18.dp))
            .clickable(
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        shape = RoundedCornerShape(18.dp),
        color = containerColor,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 36dp badge drawn in the spec's own background and foreground colours.
                Surface(
                    modifier = Modifier.size(36.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = spec.badgeBg,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = spec.badgeLabel,
                            color = spec.badgeFg,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (selected) palette.cobalt else palette.surfaceSubtle,
                ) {
                    // Branch order matters: selection wins over any count, so a selected tile
                    // always reads "已选". Otherwise a tile shows "待探索" when there are no books at
                    // all, "等待牌组" for zero books in this language, and for example "3 本词书" when
                    // the count is 3.
                    Text(
                        text = when {
                            selected -> "已选"
                            bookCount == null -> "待探索"
                            bookCount == 0 -> "等待牌组"
                            else -> "$bookCount 本词书"
                        },
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = if (selected) Color.White else palette.ink,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = spec.name,
                        color = palette.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The native label is held to one line with an ellipsis, so a long label
                    // cannot push the row taller in a narrow half-width tile.
                    Text(
                        text = spec.nativeLabel,
                        color = palette.muted,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The tagline is also capped to one line so all tiles in a row keep matching
                // heights.
                Text(
                    text = spec.tagline,
                    color = palette.muted,
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The onboarding step of the shell: the chosen language's name becomes the library's starting
 * filter (the names BookPresentation.language gives), and choosing or skipping both finish it.
 */
@Composable
internal fun AppLanguageOnboardingWorkspace(
    books: List<Book>,
    language: String,
    onLanguage: (String) -> Unit,
    onDone: () -> Unit,
) {
    // The stored language name is mapped back to a spec id. An unknown or empty name yields "",
    // which the screen's ifBlank turns into English. busy is left at false, and the id in
    // onConfirm is ignored. The name is stored through onLanguage before onDone runs, and skipping
    // only calls onDone, leaving the stored language unchanged.
    OnboardingLanguageScreen(
        books = books,
        initialId = LORRETEC_SIX_LANGUAGES.firstOrNull { it.name == language }?.id.orEmpty(),
        onConfirm = { _, name ->
            onLanguage(name)
            onDone()
        },
        onSkip = onDone,
    )
}
