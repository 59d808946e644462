package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Daily goal entry point: a button (or a caller-supplied trigger) that opens a dialog for editing the goal.
@Composable
fun GoalSettings(state: LibraryUiState, vm: LibraryViewModel, compact: Boolean = false, trigger: (@Composable (onOpen: () -> Unit, enabled: Boolean) -> Unit)? = null) {
  var open by remember { mutableStateOf(false) }
  if (trigger != null) {
    // A custom trigger gets the same enabled rule as the default button, off while loading or
    // offline.
    trigger({ open = true }, !state.loading && !state.offline)
  } else {
    TextButton({ open = true }, enabled = !state.loading && !state.offline) { Text(if (compact) "调整目标" else "每日目标 · ${state.goal} 张") }
  }
  if (open) {
    // Keyed on the goal so the draft restarts from the saved value each time the dialog opens and
    // whenever the goal changes while it is open.
    var input by remember(state.goal) { mutableStateOf(state.goal.toString()) }
    // Null for empty input. Input is capped at three digits, so values up to 999 or "000" reach
    // the 1..100 range check and are rejected there.
    val parsed = input.toIntOrNull()
    AlertDialog(onDismissRequest = { open = false },
      confirmButton = { TextButton({ open = false; vm.setGoal(parsed!!) }, enabled = parsed != null && parsed in 1..100 && !state.loading) { Text("保存") } },
      dismissButton = { TextButton({ open = false }) { Text("取消") } },
      title = { Text("每日目标") },
      text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("达到目标后照常继续学习，不打断，也不限制新卡。")
        // A chip shows selected whenever the typed value parses to its number, so "05" selects 5.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(5, 10, 20, 50).forEach { n -> FilterChip(parsed == n, { input = n.toString() }, { Text("$n") }) } }
        // Keep digits only, at most three of them
        OutlinedTextField(input, { input = it.filter(Char::isDigit).take(3) }, label = { Text("自定义目标") }, isError = parsed == null || parsed !in 1..100,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(12.dp)) } }) }
}
