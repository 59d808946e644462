/*
 * Turns pasted text into flashcards and offers them for submission in a bottom sheet.
 * BatchCardSheet holds the sheet's state and reparses the text through batchCards whenever it
 * changes. It then hands the resulting counts to BatchCardForm, which only displays them and uses
 * them to enable the submit button. The form writes the chosen deck, language, new deck name and
 * text back into the shared MutableState holders. On submit it passes these to the view model,
 * whose callbacks either clear the text and close the sheet or store an error message for the form
 * to show.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders the batch-card sheet from state the caller owns; capped, tooLongCount, overBytes and
 * truncated come already computed from rawLines, so this sheet only shows them and gates
 * submission on them.
 */
@Composable
internal fun BatchCardForm(
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    deckName: MutableState<String>,
    rawLines: MutableState<String>,
    capped: List<Triple<String, String, String>>,
    tooLongCount: Int,
    overBytes: Boolean,
    truncated: Int,
    vm: LibraryViewModel,
    chosenDeckId: MutableState<String>,
    batchLang: MutableState<String>,
    batchCardOpen: MutableState<Boolean>,
    batchError: MutableState<String?>
) {
    // The inset paddings come before verticalScroll, so the keyboard and navigation bar shrink the
    // scrolling viewport, while the later paddings sit inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
                    Text("一键粘贴批量制卡", style = HomeDesign.sectionTitle, color = palette.ink)
                    // The 500 named here matches the cap applied in batchCards; the separators
                    // listed are the ones batchCards tries.
                    Text(
                        "每行一张卡片，支持 Tab、竖线、逗号、冒号或空格隔开（单次最多 500 张）。",
                        style = HomeDesign.caption,
                        color = palette.muted
                    )
                    // Target chips scroll sideways so any number of owned books fits on one row;
                    // the "new" chip always comes first.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // "new" selects creating a new deck instead of an owned book
                        Surface(
                            onClick = {
                                chosenDeckId.value = "new"
                                batchError.value = null
                            },
                            shape = RoundedCornerShape(999.dp),
                            color = if (chosenDeckId.value == "new") palette.cobaltContainer else palette.surfaceSubtle,
                            border = BorderStroke(
                                1.dp,
                                if (chosenDeckId.value == "new") palette.cobalt else palette.line
                            )
                        ) {
                            // Picking any target also clears batchError, so a failure message from
                            // the previous target does not linger.
                            NewDeckLabel(chosenDeckId.value == "new", palette)
                        }
                        // Each owned book gets a chip whose selection compares its id with
                        // chosenDeckId, so at most one chip is highlighted at a time.
                        state.ownedBooks.forEach { b ->
                            Surface(
                                onClick = {
                                    chosenDeckId.value = b.id
                                    batchError.value = null
                                },
                                shape = RoundedCornerShape(999.dp),
                                color = if (chosenDeckId.value == b.id) palette.cobaltContainer else palette.surfaceSubtle,
                                border = BorderStroke(
                                    1.dp,
                                    if (chosenDeckId.value == b.id) palette.cobalt else palette.line
                                )
                            ) {
                                BatchTargetBookLabel(b, chosenDeckId.value == b.id, palette)
                            }
                        }
                    }
                    // If chosenDeckId holds an id not found in ownedBooks, for example one
                    // restored after the list changed, find returns null and the fallback prompt
                    // is shown instead of a title.
                    Text(
                        "写入目标：" + when (chosenDeckId.value) {
                            "new" -> "新建牌组"
                            else -> state.ownedBooks.find { it.id == chosenDeckId.value }?.title ?: "请重新选择词书"
                        },
                        style = HomeDesign.caption,
                        color = palette.cobalt,
                        fontWeight = FontWeight.SemiBold
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The first element of each pair is the value stored in batchLang and
                        // later sent as the language; the second is only the chip label.
                        listOf(
                            "en-US" to "英语",
                            "ja-JP" to "日语",
                            "de-DE" to "德语",
                            "fr-FR" to "法语",
                            "es-ES" to "西语",
                            "ko-KR" to "韩语"
                        ).forEach { (code, label) ->
                            Surface(
                                onClick = { batchLang.value = code },
                                shape = RoundedCornerShape(999.dp),
                                color = if (batchLang.value == code) palette.cobaltContainer else palette.surfaceSubtle,
                                border = BorderStroke(1.dp, if (batchLang.value == code) palette.cobalt else palette.line)
                            ) {
                                LabelText(batchLang.value == code, palette, label)
                            }
                        }
                    }
                    // The name field exists only for the "new" target, and the submit button then
                    // also requires a non-blank name.
                    if (chosenDeckId.value == "new") {
                        // take(80) keeps at most 80 characters, so a longer paste is cut rather
                        // than rejected.
                        OutlinedTextField(
                            value = deckName.value,
                            onValueChange = { deckName.value = it.take(80) },
                            label = { Text("牌组名称") },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Every edit clears batchError, and through the keyed remember in
                    // BatchCardSheet it also triggers a fresh parse on the next composition.
                    OutlinedTextField(
                        value = rawLines.value,
                        onValueChange = {
                            rawLines.value = it
                            batchError.value = null
                        },
                        label = { Text("卡片内容") },
                        placeholder = { Text("正面\t反面\t例句") },
                        minLines = 5,
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The branches are checked in order, so only the first problem is reported: an
                    // empty result hides the other counts, and an over-length field is shown
                    // before the size warning.
                    Text(
                        when {
                            capped.isEmpty() -> "暂未识别到有效卡片"
                            tooLongCount > 0 -> "有 $tooLongCount 张卡片超出单字段字数上限（正面1000 / 反面与例句3000），请精简"
                            overBytes -> "当前内容体积较大（接近 2 MB 上限），请拆成 2～3 批提交"
                            // For example, 620 parsed cards give capped.size 500 and truncated
                            // 120; the count is of parsed cards beyond the cap, not of raw lines.
                            truncated > 0 ->
                                "已识别 ${capped.size} 张卡片（单次上限 500 张，超出 $truncated 行未纳入）"
                            else -> "已识别 ${capped.size} 张有效卡片"
                        },
                        style = HomeDesign.caption,
                        color = if (capped.isEmpty() || tooLongCount > 0 || overBytes) {
                            // No card, over-length fields and the size limit are blocking, so they use
                            // the error colour; truncation alone is only a warning (amber)
                            // because the first capped cards can still be written.
                            MaterialTheme.colorScheme.error
                        } else {
                            if (truncated > 0) {
                                palette.amber
                            } else {
                                palette.emerald
                            }
                        },
                        fontWeight = FontWeight.Bold
                    )
                    // Holds the message passed to onError by the view model call below, and stays
                    // until an edit, a target change or the next submit clears it.
                    batchError.value?.let { msg ->
                        Text(
                            msg,
                            style = HomeDesign.caption,
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The enabled condition mirrors the blocking cases above, and also disables
                    // the button while state.loading is true, which keeps a second submit from
                    // starting during a write.
                    LearningButton(
                        onClick = {
                            batchError.value = null
                            vm.batchCreateCustomCards(
                                deckId = chosenDeckId.value,
                                newDeckName = deckName.value.trim(),
                                language = batchLang.value,
                                cards = capped,
                                onSuccess = {
                                    rawLines.value = ""
                                    batchCardOpen.value = false
                                },
                                onError = { batchError.value = it }
                            )
                        },
                        enabled = capped.isNotEmpty() &&
                            tooLongCount == 0 &&
                            !overBytes &&
                            (chosenDeckId.value != "new" || deckName.value.isNotBlank()) &&
                            !state.loading,
                        modifier = Modifier.fillMaxWidth()
                    ) { 
                        // The label switches on the same loading flag that disables the button, so
                        // the progress text and the disabled state appear together.
                        if (state.loading) {
                            Text("写入中…")
                        } else {
                            Text("写入识词库（${capped.size} 张）")
                        }
                    }
    }
}

/**
 * The batch sheet's reading of rawLines: the first 500 cards, how many of them have a field over
 * its limit (front 1000, back and example 3000 characters), whether they come near the 2 MB a
 * request may carry, and how many further cards were left out.
 */
internal data class BatchCards(
    val capped: List<Triple<String, String, String>>,
    val tooLongCount: Int,
    val overBytes: Boolean,
    val truncated: Int,
)

// One card per line: front, back and an optional example, split at the first kind of separator
// the line has (tab, vertical bar, comma, colon, then spaces). Lines without a back are skipped.
internal fun batchCards(rawLines: String): BatchCards {
    /**
     * Each line is trimmed and parsed on its own. Empty lines, lines with no separator and lines
     * without a back become null and are dropped.
     */
    val cards = rawLines.lines().mapNotNull { line ->
        val text = line.trim()
        // The list order sets the priority: a line holding both a comma and a colon splits at the
        // comma. Full-width comma and colon count too, and whitespace is tried last. For example,
        // "a, b: c" gives front "a" and back "b: c".
        val separator = listOf(Regex("\\t"), Regex("\\|"), Regex("[,，]"), Regex("[:：]"), Regex("\\s+"))
            .firstOrNull { it.containsMatchIn(text) } ?: return@mapNotNull null
        // With limit 3, everything after the second separator stays in the example. "hello world
        // again more" gives "hello", "world" and "again more".
        val parts = text.split(separator, limit = 3).map { it.trim() }
        // A line such as "a|" splits into "a" and an empty back, so it is skipped rather than made
        // into a card.
        if (parts.size < 2 || parts[0].isEmpty() || parts[1].isEmpty()) return@mapNotNull null
        Triple(parts[0], parts[1], parts.getOrElse(2) { "" })
    }
    /**
     * Only cards kept after parsing are counted, so skipped lines do not use up any of the 500
     * places.
     */
    val capped = cards.take(500)
    /**
     * toByteArray encodes as UTF-8 and counts only field text, not separators. A CJK character
     * takes three bytes, so about 600,000 of them reach the 1,800,000 threshold below.
     */
    val bytes = capped.sumOf { (front, back, example) -> (front + back + example).toByteArray().size }
    /**
     * The length limits count UTF-16 characters, and a card counts once however many of its fields
     * are too long.
     */
    return BatchCards(
        capped,
        capped.count { (front, back, example) -> front.length > 1000 || back.length > 3000 || example.length > 3000 },
        bytes > 1_800_000,
        cards.size - capped.size,
    )
}

/** Hosts the batch sheet; the pasted text and the choices stay while the sheet is closed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BatchCardSheet(state: LibraryUiState, vm: LibraryViewModel, batchCardOpen: MutableState<Boolean>) {
    val palette = LorretecPalette.current
    // These four values use rememberSaveable, so they survive recreation of the screen, and
    // because they live outside the open check they also persist while the sheet is closed.
    val deckName = rememberSaveable { mutableStateOf("") }
    val rawLines = rememberSaveable { mutableStateOf("") }
    val chosenDeckId = rememberSaveable { mutableStateOf("new") }
    val batchLang = rememberSaveable { mutableStateOf("en-US") }
    // The error uses plain remember, so unlike the inputs above it is lost if the screen is
    // recreated.
    val batchError = remember { mutableStateOf<String?>(null) }
    // Keyed on the text, the parse reruns only when rawLines changes, not on every recomposition
    // caused by chip or loading changes.
    val cards = remember(rawLines.value) { batchCards(rawLines.value) }
    if (batchCardOpen.value) {
        // Dismissing only sets the flag to false; the text and choices remain and reappear when
        // the sheet is opened again.
        ModalBottomSheet(
            onDismissRequest = { batchCardOpen.value = false },
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            containerColor = palette.surface,
        ) {
            BatchCardForm(
                palette, state, deckName, rawLines, cards.capped, cards.tooLongCount, cards.overBytes, cards.truncated,
                vm, chosenDeckId, batchLang, batchCardOpen, batchError,
            )
        }
    }
}
