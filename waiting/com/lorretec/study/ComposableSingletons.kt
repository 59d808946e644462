package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds one shared instance per lambda, so each slot gets the same object on every recomposition
 * rather than a new one.
 */
internal object `ComposableSingletons$StudyUiKt` {
  /**
   * Passing false creates the lambda untracked. Empty bodies like this one emit no UI.
   */
  val `lambda$-1506857898`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -1506857898,
    false
  ) @Composable { it: RowScope ->
  } as @Composable (RowScope.() -> Unit)

  val `lambda$-1941363496`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    -1941363496,
    false
  ) @Composable { it: RowScope ->
  } as @Composable (RowScope.() -> Unit)

  val `lambda$1938464413`: @Composable (() -> Unit) = composableLambdaInstance(
    1938464413,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$1839326574`: @Composable (() -> Unit) = composableLambdaInstance(
    1839326574,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$-362397147`: @Composable (() -> Unit) = composableLambdaInstance(
    -362397147,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$-722856858`: @Composable (() -> Unit) = composableLambdaInstance(
    -722856858,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$-587548634`: @Composable (() -> Unit) = composableLambdaInstance(
    -587548634,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$1464607325`: @Composable (() -> Unit) = composableLambdaInstance(
    1464607325,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$-811429795`: @Composable (() -> Unit) = composableLambdaInstance(
    -811429795,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$-79542060`: @Composable (() -> Unit) = composableLambdaInstance(
    -79542060,
    false
  ) @Composable {
  } as @Composable (() -> Unit)

  val `lambda$991317006`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    991317006,
    false
  ) @Composable { it: RowScope ->
    Text("重试保存")
  } as @Composable (RowScope.() -> Unit)

  /**
   * Text, a 6dp gap and an 18dp arrow are laid out in one row.
   */
  val `lambda$201456626`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
    201456626,
    false
  ) @Composable { it: RowScope ->
    Text("去单元挑战巩固记忆", style = HomeDesign.bookTitle)
    Spacer(Modifier.width(6.dp))
    // A null content description makes the arrow decorative, so accessibility services read only
    // the text. The auto-mirrored icon flips in right-to-left layouts.
    Icon(
      Icons.AutoMirrored.Filled.ArrowForward,
      null,
      modifier = Modifier.size(18.dp)
    )
  } as @Composable (RowScope.() -> Unit)
}
