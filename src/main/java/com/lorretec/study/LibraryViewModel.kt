package com.lorretec.study

import android.content.Context
import android.content.SharedPreferences

fun Context.languageOnboardingPreferences(): SharedPreferences = getSharedPreferences("language_onboarding", Context.MODE_PRIVATE)

/**
 * Scoped by server and owner, so each account keeps separate onboarding state.
 */
fun languageOnboardingKey(server: String, owner: String) = "account:$server|$owner"
