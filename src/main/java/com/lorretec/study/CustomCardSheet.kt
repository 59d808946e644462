/*
 * Builds and hosts a bottom-sheet form that creates a custom flashcard. CustomCardSheet owns the
 * form's state objects and an image picker, and passes them as MutableState into CustomCardForm,
 * which reads and writes them through delegates. The dictionary button calls vm.lookupDictionary
 * and fills only blank back and example fields from the result. A picked image comes back through
 * the sheet's launcher callback as a base64 data URL or an error message. Saving hands the trimmed
 * fields to vm.createCustomCard, then either clears the card fields for another entry or closes
 * the sheet.
 */
package com.lorretec.study

import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Bottom-sheet content for creating a custom card: deck choice, dictionary lookup,
 * front/back/example fields, optional image and the save action.
 */
@Composable
internal fun CustomCardForm(
    palette: LorretecSemanticColors,
    deckNameState: MutableState<String>,
    frontState: MutableState<String>,
    backState: MutableState<String>,
    exampleState: MutableState<String>,
    frozenFieldsEnabled: Boolean,
    uiState: LibraryUiState,
    vm: LibraryViewModel,
    chosenDeckIdState: MutableState<String>,
    customCardOpenState: MutableState<Boolean>,
    richClozeTableEnabled: Boolean,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    imageDataState: MutableState<String?>,
    imageErrorState: MutableState<String?>,
) {
    // Writes through these delegates go to the caller's state objects, so the form and the picker
    // callback in CustomCardSheet share the same values; imageError is read-only here because only
    // the picker callback sets it.
    var deckName by deckNameState
    var front by frontState
    var back by backState
    var example by exampleState
    var chosenDeckId by chosenDeckIdState
    var customCardOpen by customCardOpenState
    var imageData by imageDataState
    val imageError by imageErrorState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("制作自定义卡片", color = palette.ink, style = HomeDesign.sectionTitle)
        Text("支持放到新建牌组或已有词书中，保存后立即可在双端学习。", color = palette.muted, style = HomeDesign.caption)

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "new" is a sentinel deck id meaning a deck is to be created; it is also the sheet's
            // default and the case in which canSave requires a deck name.
            val newSelected = chosenDeckId == "new"
            Surface(
                onClick = { chosenDeckId = "new" },
                shape = RoundedCornerShape(999.dp),
                color = if (newSelected) palette.cobaltContainer else palette.surfaceSubtle,
                border = BorderStroke(1.dp, if (newSelected) palette.cobalt else palette.line),
            ) {
                ChipLabel("新建牌组", newSelected, palette)
            }
            // Only the first two owned books get a chip, so other books cannot be chosen from this
            // row.
            uiState.ownedBooks.take(2).forEach { book ->
                val selected = chosenDeckId == book.id
                Surface(
                    onClick = { chosenDeckId = book.id },
                    shape = RoundedCornerShape(999.dp),
                    color = if (selected) palette.cobaltContainer else palette.surfaceSubtle,
                    border = BorderStroke(1.dp, if (selected) palette.cobalt else palette.line),
                ) {
                    ChipLabel(book.title, selected, palette)
                }
            }
        }

        // The name field appears only for a new deck, and take(80) truncates longer input, e.g. a
        // pasted 100-character name keeps its first 80 characters.
        if (chosenDeckId == "new") {
            OutlinedTextField(
                value = deckName,
                onValueChange = { deckName = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("牌组名称") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
        }

        // These live inside the sheet's content, so they are discarded when the sheet closes; the
        // saveable ones also survive configuration changes while it is open.
        var translating by remember { mutableStateOf(false) }
        var lookupMessage by remember { mutableStateOf<String?>(null) }
        var lookupError by remember { mutableStateOf(false) }
        var continuous by rememberSaveable { mutableStateOf(false) }
        var dictLang by rememberSaveable { mutableStateOf("en-US") }

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The tag is passed to lookupDictionary and createCustomCard as the language, and the
            // row scrolls horizontally because six chips may not fit the width.
            listOf(
                "en-US" to "英语",
                "ja-JP" to "日语",
                "de-DE" to "德语",
                "fr-FR" to "法语",
                "es-ES" to "西语",
                "ko-KR" to "韩语",
            ).forEach { (tag, label) ->
                val selected = dictLang == tag
                Surface(
                    onClick = { dictLang = tag },
                    shape = RoundedCornerShape(999.dp),
                    color = if (selected) palette.cobaltContainer else palette.surfaceSubtle,
                    border = BorderStroke(1.dp, if (selected) palette.cobalt else palette.line),
                ) {
                    ChipLabel(label, selected, palette)
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank front only shows a prompt without calling the view model; otherwise
            // translating disables this button until the callback runs, so lookups do not overlap.
            ProductOutlineButton(
                onClick = {
                    val word = front.trim()
                    if (word.isBlank()) {
                        lookupError = false
                        lookupMessage = "请先在正面输入单词"
                    } else {
                        translating = true
                        lookupError = false
                        lookupMessage = "正在查词…"
                        // The callback reads front again when it runs and compares it ignoring
                        // case: a lookup for "Apple" still applies if the field now reads "apple
                        // ", but is dropped if it reads "apples", though translating is reset
                        // either way.
                        vm.lookupDictionary(word, dictLang) { res ->
                            translating = false
                            // Ignore results for a word the user has since changed.
                            if (front.trim().equals(word, ignoreCase = true)) {
                                // Checks run in this order: a failure first, then a match only in
                                // another language, then a hit, else not found; an expired session
                                // with no errorMessage gets the network fallback text.
                                if (res.authExpired || res.errorMessage != null) {
                                    lookupError = true
                                    lookupMessage = res.errorMessage ?: "查词失败，请检查网络后重试"
                                } else if (res.crossLangMatch) {
                                    lookupError = false
                                    lookupMessage = "当前语种词库未收录（其他语种有：" + res.altSummary + "），请切换语种后再查"
                                } else if (res.found) {
                                    lookupError = false
                                    // Captured before any assignment so the message can tell
                                    // whether the user's own back text was kept; the lookup never
                                    // overwrites a non-blank field.
                                    val backWasBlank = back.isBlank()
                                    if (backWasBlank && !res.back.isBlank()) {
                                        back = res.back
                                    }
                                    if (example.isBlank() && !res.example.isBlank()) {
                                        example = res.example
                                    }
                                    lookupMessage = if (!backWasBlank) {
                                        "反面已有内容未覆盖；查到《" + res.sourceTitle + "》：" + res.back
                                    } else {
                                        "已查到《" + res.sourceTitle.ifBlank { "拾忆词库" } + "》释义"
                                    }
                                } else {
                                    lookupError = false
                                    lookupMessage = "内置词库暂未收录该词，可手动输入"
                                }
                            }
                        }
                    }
                },
                enabled = !translating && !uiState.loading,
            ) {
                Text(if (translating) "查词中…" else "查词")
            }
            // Wraps the whole trimmed front in a c1 cloze, e.g. "apple" becomes "{{c1::apple}}"; a
            // blank front or one already holding the marker is left alone, so repeated taps do not
            // nest.
            if (richClozeTableEnabled) {
                ProductOutlineButton(
                    onClick = {
                        val trimmed = front.trim()
                        if (!trimmed.isBlank() && !trimmed.contains("{{c1::")) {
                            front = "{{c1::$trimmed}}"
                        }
                    },
                ) {
                    Text("挖空")
                }
            }
        }

        // The same message slot serves prompts, progress, results and the save confirmation;
        // lookupError chooses the error color.
        lookupMessage?.let { message ->
            Text(
                message,
                color = if (lookupError) MaterialTheme.colorScheme.error else palette.cobalt,
                style = HomeDesign.caption,
            )
        }

        // Front is capped at 1000 characters, and back and example at 3000, by truncating each
        // edit with take.
        OutlinedTextField(
            value = front,
            onValueChange = { front = it.take(1000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("正面") },
            shape = RoundedCornerShape(14.dp),
        )
        OutlinedTextField(
            value = back,
            onValueChange = { back = it.take(3000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("反面") },
            minLines = 2,
            shape = RoundedCornerShape(14.dp),
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Opens the system content picker filtered to image MIME types; the result is handled
            // by the launcher callback in CustomCardSheet.
            ProductOutlineButton(onClick = { pickImage.launch("image/*") }) {
                Text(if (imageData == null) "添加配图" else "更换配图")
            }
            if (imageData != null) {
                Text(
                    "✓ 已选配图",
                    color = palette.emerald,
                    fontWeight = FontWeight.Bold,
                    style = HomeDesign.caption,
                )
                // Removing clears only imageData; any imageError text from an earlier pick stays
                // visible.
                TextButton(onClick = { imageData = null }) {
                    Text("移除")
                }
            }
        }

        imageError?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = HomeDesign.caption)
        }

        OutlinedTextField(
            value = example,
            onValueChange = { example = it.take(3000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("例句") },
            shape = RoundedCornerShape(14.dp),
        )

        // The checkbox is hidden when frozenFieldsEnabled is false, and the save handler checks
        // that flag too, so a continuous value left over from earlier has no effect then.
        if (frozenFieldsEnabled) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = continuous, onCheckedChange = { continuous = it })
                Text("连续制卡（保存后保留词书，继续录下一张）", color = palette.ink, style = HomeDesign.caption)
            }
        }

        // With an existing book chosen, a blank deck name does not block saving; a new deck needs
        // a non-blank name, and saving is blocked while uiState.loading is true.
        val canSave = !front.isBlank() &&
            !back.isBlank() &&
            (chosenDeckId != "new" || !deckName.isBlank()) &&
            !uiState.loading
        // This handler does not wait for or check any result from createCustomCard before it
        // clears the fields or closes the sheet.
        LearningButton(
            onClick = {
                vm.createCustomCard(
                    chosenDeckId,
                    deckName.trim(),
                    front.trim(),
                    back.trim(),
                    example.trim(),
                    dictLang,
                    imageData,
                )
                if (frozenFieldsEnabled && continuous) {
                    // Keep the chosen deck and clear the card fields for the next entry.
                    front = ""
                    // Continuous mode keeps chosenDeckId, deckName and dictLang so the next card
                    // goes to the same deck, and resets only the card content and image.
                    back = ""
                    example = ""
                    imageData = null
                    lookupError = false
                    lookupMessage = "已保存，继续录入下一张"
                } else {
                    // Setting this false makes CustomCardSheet stop composing the sheet; the
                    // hoisted text fields are not cleared, so reopening shows the last values.
                    customCardOpen = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSave,
        ) {
            Text("保存卡片")
        }
    }
}

/**
 * The caller's Surface sets the chip's fill and border, so selection here changes only the text
 * color.
 */
@Composable
private fun ChipLabel(text: String, selected: Boolean, palette: LorretecSemanticColors) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) palette.cobalt else palette.ink,
        style = HomeDesign.caption,
    )
}

/**
 * Hosts the custom-card sheet: the form's values live here, so they outlive a closed sheet, and a
 * picked image is read into a data URL for createCustomCard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CustomCardSheet(
    state: LibraryUiState,
    vm: LibraryViewModel,
    customCardOpen: MutableState<Boolean>,
    frozenFieldsEnabled: Boolean,
    richClozeTableEnabled: Boolean,
) {
    val palette = LorretecPalette.current
    val context = LocalContext.current
    // Saveable values survive activity recreation; imageData and imageError use plain remember and
    // are lost then.
    val deckName = rememberSaveable { mutableStateOf("") }
    val front = rememberSaveable { mutableStateOf("") }
    val back = rememberSaveable { mutableStateOf("") }
    val example = rememberSaveable { mutableStateOf("") }
    val chosenDeckId = rememberSaveable { mutableStateOf("new") }
    val imageData = remember { mutableStateOf<String?>(null) }
    val imageError = remember { mutableStateOf<String?>(null) }
    // GetContent yields null on cancel, which changes nothing; otherwise the MIME type comes from
    // the resolver and becomes empty when unknown, which fails the image check.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val type = context.contentResolver.getType(uri).orEmpty()
            // The whole stream is read into memory, and any exception or null stream yields null
            // bytes.
            val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            // The type check comes first, so a file that is not an image reports that error even
            // if it could be read; after a failed pick, the earlier imageData is kept.
            imageError.value = when {
                !type.startsWith("image/") -> "请选择图片文件"
                bytes == null -> "无法读取这张图片，请重新选择"
                else -> null
            }
            // Bytes are non-null here because imageError is null only when they are; for type
            // "image/png" the result is "data:image/png;base64," followed by unwrapped base64 on
            // one line.
            if (imageError.value == null) imageData.value = "data:$type;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }
    // The sheet is composed only while open, and a swipe-down or tap outside closes it through the
    // same flag the save button uses.
    if (customCardOpen.value) {
        ModalBottomSheet(
            onDismissRequest = { customCardOpen.value = false },
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            containerColor = palette.surface,
        ) {
            CustomCardForm(
                palette, deckName, front, back, example, frozenFieldsEnabled, state, vm, chosenDeckId,
                customCardOpen, richClozeTableEnabled, pickImage, imageData, imageError,
            )
        }
    }
}
