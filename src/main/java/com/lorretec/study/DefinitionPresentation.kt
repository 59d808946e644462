package com.lorretec.study

internal data class DefinitionPresentation(
    val primary: String,
    val english: String
) {
    companion object {
        /** Splits an answer ending in the English marker line into its primary text and the English part. */
        fun from(back: String, english: String): DefinitionPresentation {
            // For english "apple", a back of "fruit\nEN · apple" splits into "fruit" and "apple".
            val marker = "\nEN · $english"
            val hasKnownEnglish = english.isNotBlank() &&
                back.endsWith(marker) &&
                back.length > marker.length
            return if (hasKnownEnglish) {
                DefinitionPresentation(back.removeSuffix(marker), english)
            } else {
                DefinitionPresentation(back, "")
            }
        }
    }
}
