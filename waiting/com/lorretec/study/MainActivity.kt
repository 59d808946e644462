package com.lorretec.study

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Holds an incoming package request across new intents and recreation, and triggers recomposition
 * when it changes.
 */
class MainActivity : ComponentActivity() {
    internal var externalApkg: ExternalApkgRequest? by mutableStateOf(null)

    /**
     * An intent that yields no request leaves the current pending request in place.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        externalApkgRequest(intent)?.let { externalApkg = it }
    }

    /**
     * Only the URI string and the typed flag are saved; a null request saves null, which restores
     * as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("externalApkg", externalApkg?.uri?.toString())
        outState.putBoolean("externalApkgTyped", externalApkg?.typedApkg == true)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the saved value is used instead of re-reading the launch intent, so a
        // request cleared earlier stays cleared.
        externalApkg = if (savedInstanceState == null) externalApkgRequest(intent) else
            savedInstanceState.getString("externalApkg")?.let { ExternalApkgRequest(Uri.parse(it), savedInstanceState.getBoolean("externalApkgTyped")) }
        enableEdgeToEdge(); @Suppress("DEPRECATION") window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val initialPolicy = PrivacyConsent.document(this)
        setContent {
            val policyState = remember { mutableStateOf(initialPolicy) }; val acceptedState = remember { mutableStateOf(PrivacyConsent.accepted(this, initialPolicy)) }; val consentReady = remember { mutableStateOf(false) }
            // Until consent is accepted only the consent screen is composed, and the view model is
            // not created.
            if (!acceptedState.value) { LorretecTheme(isSystemInDarkTheme()) { ConsentContent(this, policyState, consentReady, acceptedState) }; return@setContent }
            val viewModel: LibraryViewModel = viewModel(); val state by viewModel.state.collectAsStateWithLifecycle()
            // "dark" forces dark, "system" follows the device, and any other value means light.
            val dark = when (state.preferences.theme) { "dark" -> true; "system" -> isSystemInDarkTheme(); else -> false }
            // Runs after every successful composition, so bar icons follow theme changes: dark
            // icons on light backgrounds.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
            LorretecTheme(dark) { MainContent(state, viewModel, this) }
        }
    }
}
