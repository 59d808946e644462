/*
 * Supplies a Compose indication whose every node is an empty Modifier.Node, giving clickables no
 * press feedback.
 */
package com.lorretec.study

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

// Indication that draws nothing on press.
internal object NoRippleIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}
    /**
     * Identity equality and a fixed hash make every use compare as one indication.
     */
    override fun equals(other: Any?) = other === this
    override fun hashCode() = -1
}
