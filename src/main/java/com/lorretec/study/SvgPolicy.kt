/*
 * Checks an uploaded SVG byte array against a size cap, a hardened DOM parse, a node-type and
 * depth walk, a root and dimension check, and allow-lists for elements, attributes and inline
 * styles. A failed check throws IllegalArgumentException through require, and parse errors come
 * from the parser. The input is returned untouched only when every check passes.
 */
package com.lorretec.study

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Node

object SvgPolicy {
    private val tags = setOf("svg", "g", "rect", "ellipse", "circle", "path", "polygon", "polyline", "line", "text", "tspan", "defs", "clipPath", "title", "desc")
    private val attrs = setOf("xmlns", "version", "width", "height", "viewBox", "preserveAspectRatio", "x", "y", "x1", "x2", "y1", "y2", "cx", "cy", "r", "rx", "ry", "d", "points", "transform", "fill", "fill-opacity", "fill-rule", "stroke", "stroke-width", "stroke-opacity", "stroke-linecap", "stroke-linejoin", "opacity", "id", "class", "style", "font-family", "font-size", "font-weight", "text-anchor", "dominant-baseline", "clip-path")

    fun validate(bytes: ByteArray): ByteArray {
        // 2 shl 20 is 2,097,152 bytes, and a larger input is rejected before parsing.
        require(bytes.size <= 2 shl 20) { "遮挡 SVG 过大" }
        val builder = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }.newDocumentBuilder()
        val document = builder.parse(ByteArrayInputStream(bytes))
        // Rejects entity references, doctypes and processing instructions, and nesting deeper than 64 levels
        fun depth(node: Node, level: Int = 0) {
            require(level <= 64 && node.nodeType !in setOf(Node.PROCESSING_INSTRUCTION_NODE, Node.DOCUMENT_TYPE_NODE, Node.ENTITY_REFERENCE_NODE)) { "SVG 含动态指令或嵌套过深" }
            val children = node.childNodes
            for (index in 0 until children.length) depth(children.item(index), level + 1)
        }
        // Starting at the document node as level 0 puts the root element at level 1.
        depth(document)
        require(document.documentElement.tagName == "svg") { "遮挡资源不是 SVG" }
        listOf("width", "height").forEach { name ->
            val number = document.documentElement.getAttribute(name).let(Regex("^[0-9]+(?:\\.[0-9]+)?")::find)?.value?.toDoubleOrNull()
            require(number == null || number <= 12000) { "SVG 尺寸过大" }
        }
        val nodes = document.getElementsByTagName("*")
        require(nodes.length <= 5000)
        for (index in 0 until nodes.length) {
            val node = nodes.item(index)
            require(node.nodeName in tags) { "此 SVG 含不支持的元素，暂不评分" }
            for (attributeIndex in 0 until node.attributes.length) {
                val attribute = node.attributes.item(attributeIndex)
                val value = attribute.nodeValue
                // The SVG namespace is skipped because its "http:" would otherwise trip the
                // resource check below, so any other xmlns value fails there.
                if (attribute.nodeName == "xmlns" && value == "http://www.w3.org/2000/svg") continue
                require(attribute.nodeName in attrs && value.length <= 100000) { "此 SVG 含不支持的属性，暂不评分" }
                require(!Regex("(?i)url\\s*\\(|@import|expression|javascript:|https?:|data:|[\\\\<>]").containsMatchIn(value)) { "此 SVG 引用了外部或动态资源，暂不评分" }
                if (attribute.nodeName == "style") {
                    // Each non-blank declaration is judged only by the property name before its
                    // colon, so "fill:red; display:none" fails on display.
                    value.split(';').filter { it.isNotBlank() }.forEach {
                        require(it.substringBefore(':').trim() in setOf("fill", "fill-opacity", "stroke", "stroke-width", "stroke-opacity", "opacity", "font-family", "font-size", "font-weight", "text-anchor", "fill-rule")) { "此 SVG 样式暂不支持" }
                    }
                }
            }
        }
        // The input bytes are returned as given, not re-serialized from the DOM.
        return bytes
    }
}
