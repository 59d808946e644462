/*
 * Immutable card record in which only the first seven fields are required, and the rest default to
 * empty, zero or false, except readingTrusted, which defaults to true.
 */
package com.lorretec.study

data class Word(val id:String,val front:String,val back:String,val example:String,val translation:String,val lang:String,val source:String,
                val rich:Boolean=false, val scheduleToken:String="", val mediaCount:Int=0, val renderable:Boolean=false,
                val hasTyping:Boolean=false, val reading:String="", val englishDefinition:String="", val readingTrusted:Boolean=true, val grammarNote:String="",
                val intervalHints:Map<String,String> =emptyMap())
