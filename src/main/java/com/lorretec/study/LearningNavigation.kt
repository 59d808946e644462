/*
 * Builds the study app's bottom navigation bar, plus the bottom sheet that explains how to get a
 * first book to study. LearningNavigation works out whether the tabs are enabled and which book to
 * resume, then passes these to LearningNavigationContent inside a translucent, elevated surface.
 * NavTabItem lays out one equally weighted, selectable tab whose icon springs in scale when
 * pressed or selected. Each NavGlyph function draws its icon on a 24 by 24 grid scaled to its
 * canvas. The remembered showNoBookGuide flag is handed to the content, and while it is true
 * NoBookStudyGuideSheet is shown; every action in the sheet clears the flag before acting.
 */
package com.lorretec.study

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LearningNavigation(
    state: LibraryUiState,
    onBookClick: (Book) -> Unit = {},
    onOpenDecks: (() -> Unit)? = null,
    onNavigate: (Destination) -> Unit,
) {
    val colors = LorretecPalette.current
    val productMotion = LocalProductMotion.current
    // A font scale of 1.3 or more counts as large text, so 1.3 qualifies and 1.15 does not; the
    // result is only passed on to the content.
    val largeText = LocalDensity.current.fontScale >= 1.3f
    // Remembered so the sheet's open state survives recomposition; it starts hidden.
    val showNoBookGuide = remember { mutableStateOf(false) }
    // Keyed on the owned books and the resume id, so the resume lookup reruns only when one of
    // them changes.
    val resumeBook = remember(state.ownedBooks, state.resumeBookId) {
        ResumePolicy.book(state.ownedBooks, state.resumeBookId)
    }
    // At 0.96 alpha the bar is almost opaque, letting content behind it show through only faintly.
    val navBarContainerColor = colors.surface.copy(alpha = 0.96f)
    // Tabs are off whenever a transfer is busy; during loading they stay on only if
    // loadingDestination is set. For example, transferBusy false, loading true and
    // loadingDestination false gives disabled.
    val enabled = !state.transferBusy && (!state.loading || state.loadingDestination)

    Surface(
        color = navBarContainerColor,
        shadowElevation = 8.dp,
    ) {
        // The showNoBookGuide state object itself is passed, not its value, so the content can act
        // on the same flag this function reads below.
        LearningNavigationContent(
            colors, state, enabled, productMotion, onNavigate, largeText, resumeBook, onBookClick, showNoBookGuide,
        )
    }

    // The sheet is composed next to the Surface, not inside it, so it is not tied to the bar's
    // layout.
    if (showNoBookGuide.value) {
        // hasAccount only reports whether an account object exists; the sheet uses it to decide
        // whether the import button appears.
        NoBookStudyGuideSheet(
            hasAccount = state.account != null,
            onDismiss = { showNoBookGuide.value = false },
            onBrowseLibrary = {
                showNoBookGuide.value = false
                onNavigate(Destination.LIBRARY)
            },
            onImportApkg = {
                showNoBookGuide.value = false
                if (onOpenDecks != null) {
                    // A caller-supplied deck opener takes precedence; without one, the sheet falls
                    // back to the DECKS destination.
                    onOpenDecks()
                } else {
                    onNavigate(Destination.DECKS)
                }
            },
        )
    }
}

/**
 * One tab of the bar. It uses RowScope so that weight can give every tab an equal share of the
 * row's width.
 */
@Composable
internal fun RowScope.NavTabItem(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    pressScale: Boolean,
    onClick: () -> Unit,
    icon: @Composable (selected: Boolean, color: Color) -> Unit,
) {
    val colors = LorretecPalette.current
    // Disabled wins over selected, so a selected tab in a disabled bar is still drawn in the faded
    // muted color.
    val tint = when {
        !enabled -> colors.muted.copy(alpha = 0.38f)
        selected -> colors.cobalt
        else -> colors.muted
    }
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Pressed is checked before selected, so a selected tab shrinks to 0.9 while held and springs
    // back to 1.14 on release. With pressScale false the icon always stays at 1.
    val scaleTarget = when {
        !pressScale -> 1f
        pressed -> 0.9f
        selected -> 1.14f
        else -> 1f
    }
    // The medium-bouncy spring overshoots its target slightly, which gives the press and select
    // changes a visible bounce.
    val scale by animateFloatAsState(
        targetValue = scaleTarget,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium,
        ),
        label = "navTabScale",
    )
    // The same interaction source goes to selectable and to the pressed-state collector above, so
    // real presses drive the scale; indication is null, so no ripple is drawn.
    Column(
        modifier = Modifier
            .weight(1f)
            .selectable(
                selected = selected,
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) { contentDescription = label }
            .heightIn(min = 68.dp)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        // The box keeps a fixed 44 by 28 dp layout size while graphicsLayer scales only the
        // drawing, so neighboring tabs never shift as the icon grows.
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(28.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                },
            contentAlignment = Alignment.Center,
        ) {
            icon(selected, tint)
        }
        // Text semantics are cleared because the label is already the Column's content
        // description; without this it would be read twice.
        Text(
            text = label,
            modifier = Modifier.clearAndSetSemantics { },
            color = tint,
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

@Composable
internal fun NavGlyphHome(selected: Boolean, color: Color, modifier: Modifier) {
    // Path coordinates use 24-unit grid space. With a 48 px wide canvas, sx is 2 and the roof peak
    // (12, 3) lands at (24, 6). The pivot at Offset.Zero keeps the grid origin at the top-left,
    // and stroke widths scale with the grid.
    Canvas(modifier = modifier) {
        val sx = size.width / 24f
        val sy = size.height / 24f
        withTransform({ scale(scaleX = sx, scaleY = sy, pivot = Offset.Zero) }) {
            val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            val house = Path().apply {
                moveTo(3f, 10.5f)
                lineTo(12f, 3f)
                lineTo(21f, 10.5f)
                lineTo(19f, 10.5f)
                lineTo(19f, 20f)
                lineTo(5f, 20f)
                lineTo(5f, 10.5f)
                close()
            }
            // Selected fills the house; unselected draws only its outline.
            drawPath(path = house, color = color, style = if (selected) Fill else stroke)
            // The door is a white rounded cut-out on the filled house and a single vertical stroke
            // on the outlined one.
            if (selected) {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(9.5f, 13f),
                    size = Size(5f, 7f),
                    cornerRadius = CornerRadius(1.5f, 1.5f),
                )
            } else {
                drawLine(color, Offset(12f, 14f), Offset(12f, 20f), strokeWidth = 1.8f, cap = StrokeCap.Round)
            }
        }
    }
}

@Composable
internal fun NavGlyphLibrary(selected: Boolean, color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val sx = size.width / 24f
        val sy = size.height / 24f
        withTransform({ scale(scaleX = sx, scaleY = sy, pivot = Offset.Zero) }) {
            val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Each edge is two quadratic curves meeting at x = 12, giving two page halves that dip
            // toward the spine.
            val book = Path().apply {
                moveTo(2.5f, 4.5f)
                quadraticTo(7f, 2.5f, 12f, 5.2f)
                quadraticTo(17f, 2.5f, 21.5f, 4.5f)
                lineTo(21.5f, 19.5f)
                quadraticTo(17f, 17.5f, 12f, 20.2f)
                quadraticTo(7f, 17.5f, 2.5f, 19.5f)
                close()
            }
            drawPath(book, color = color, style = if (selected) Fill else stroke)
            // The spine turns white when the book is filled so it stays visible against the fill.
            drawLine(
                color = if (selected) Color.White else color,
                start = Offset(12f, 5.2f),
                end = Offset(12f, 20f),
                strokeWidth = 1.8f,
            )
        }
    }
}

/**
 * Has no selected parameter, so the icon looks the same either way except for its tint.
 */
@Composable
internal fun NavGlyphStudyFlashcard(color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val sx = size.width / 24f
        val sy = size.height / 24f
        withTransform({ scale(scaleX = sx, scaleY = sy, pivot = Offset.Zero) }) {
            val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The back card is outlined at 55% alpha and offset up and right; the filled front
            // card is drawn after it, so it covers the overlap.
            drawRoundRect(
                color = color.copy(alpha = 0.55f),
                topLeft = Offset(7f, 3f),
                size = Size(13f, 15f),
                cornerRadius = CornerRadius(3f, 3f),
                style = stroke,
            )
            drawRoundRect(
                color = color,
                topLeft = Offset(4f, 6f),
                size = Size(13f, 15f),
                cornerRadius = CornerRadius(3f, 3f),
            )
            val spark = Path().apply {
                moveTo(10.5f, 9.5f)
                lineTo(11.6f, 12.4f)
                lineTo(14.5f, 13.5f)
                lineTo(11.6f, 14.6f)
                lineTo(10.5f, 17.5f)
                lineTo(9.4f, 14.6f)
                lineTo(6.5f, 13.5f)
                lineTo(9.4f, 12.4f)
                close()
            }
            // The spark uses a fixed color, not the tint, so it stays the same whatever the tab's
            // state.
            drawPath(spark, Color(0xFF1D4ED8))
        }
    }
}

@Composable
internal fun NavGlyphChallenge(selected: Boolean, color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val sx = size.width / 24f
        val sy = size.height / 24f
        withTransform({ scale(scaleX = sx, scaleY = sy, pivot = Offset.Zero) }) {
            val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Drawn as one closed six-point path, so the fill and the outline share the same bolt
            // shape.
            val bolt = Path().apply {
                moveTo(13.5f, 2.5f)
                lineTo(4.5f, 13f)
                lineTo(10.5f, 13f)
                lineTo(9.5f, 21.5f)
                lineTo(19.5f, 10f)
                lineTo(13.5f, 10f)
                close()
            }
            drawPath(bolt, color = color, style = if (selected) Fill else stroke)
        }
    }
}

@Composable
internal fun NavGlyphAccount(selected: Boolean, color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        val sx = size.width / 24f
        val sy = size.height / 24f
        withTransform({ scale(scaleX = sx, scaleY = sy, pivot = Offset.Zero) }) {
            val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // One style is shared by the head and the shoulders, so both fill or both outline
            // together.
            val st = if (selected) Fill else stroke
            drawCircle(color = color, radius = 4f, center = Offset(12f, 7f), style = st)
            val shoulders = Path().apply {
                moveTo(4f, 20.5f)
                // The curve bulges up between the control points, and close returns along the
                // baseline at y = 20.5, which makes a flat-bottomed shoulder shape.
                cubicTo(4f, 12.5f, 20f, 12.5f, 20f, 20.5f)
                close()
            }
            drawPath(shoulders, color = color, style = st)
        }
    }
}

// ----- No book hint sheet -----
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoBookStudyGuideSheet(
    hasAccount: Boolean,
    onDismiss: () -> Unit,
    onBrowseLibrary: () -> Unit,
    onImportApkg: () -> Unit,
) {
    val colors = LorretecPalette.current
    // Swiping the sheet away or tapping the scrim calls onDismiss; in LearningNavigation that
    // clears the flag, which removes the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = colors.surface,
    ) {
        // navigationBarsPadding keeps the buttons above the system navigation bar; the extra 28 dp
        // bottom padding adds space below the last button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A 999 dp corner radius rounds the badge fully into a pill at any height.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = colors.cobaltContainer,
            ) {
                NoBookStudyGuideTitle(colors)
            }
            // The heading and the explanation are fixed Chinese strings, not resources.
            Text(
                text = "还没有加入可学习的词书",
                color = colors.ink,
                style = HomeDesign.featureTitle,
            )
            Text(
                text = "先从词书广场挑选一本英、日、德、法、西、韩核验词书，或者导入你已有的 Anki (.apkg) 牌组，点击「学习」即可直接进入背词任务。",
                color = colors.muted,
                style = HomeDesign.body,
            )
            Spacer(Modifier.height(4.dp))
            LearningButton(
                onClick = onBrowseLibrary,
                modifier = Modifier.fillMaxWidth(),
            ) {
                AddWordbookButtonLabel(colors)
            }
            // Importing an Anki deck is offered only when there is an account; without one,
            // browsing the library is the only action.
            if (hasAccount) {
                OutlinedButton(
                    onClick = onImportApkg,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = LorretecSpace.control),
                    shape = MaterialTheme.shapes.medium,
                    border = BorderStroke(1.dp, colors.line),
                ) {
                    NoBookStudyGuideImportLabel(colors)
                }
            }
        }
    }
}
