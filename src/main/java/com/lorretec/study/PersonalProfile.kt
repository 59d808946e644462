/*
 * Immutable value of a profile's name, avatar, image and bio text.
 */
package com.lorretec.study

data class PersonalProfile(val name: String, val avatar: String, val image: String, val bio: String)
