/*
 * Lists the four home read states that homeReadState chooses between.
 */
package com.lorretec.study

/** 首页读取状态。 */
internal enum class HomeReadState {
    LOADING,
    FAILED,
    EMPTY,
    CONTENT
}
