/*
 * Hosts the Compose UI around one CommandCenterViewModel and turns notification intents into
 * routes on it. Both the launch intent and later intents go through route, which reads a "screen"
 * extra and an optional "entity_id" extra and hands them to openRoute.
 */
package com.jalbetix.audioengineers

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.jalbetix.audioengineers.ui.screens.CommandCenterApp
import com.jalbetix.audioengineers.ui.screens.CommandCenterViewModel
import com.jalbetix.audioengineers.ui.theme.TSCGAudioEngineersTheme

class MainActivity : ComponentActivity() {
    private val model: CommandCenterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_TSCGAudioEngineers)
        super.onCreate(savedInstanceState)
        setContent {
            TSCGAudioEngineersTheme { CommandCenterApp(model) }
        }
        // Only on a fresh start: the view model from viewModels outlives recreation and already
        // holds the earlier route, so routing again would repeat it.
        if (savedInstanceState == null) route(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent for later reads.
        setIntent(intent)
        route(intent)
    }

    private fun route(intent: Intent?) {
        val screen = intent?.getStringExtra("screen") ?: return
        // The id may arrive as a number or as text, e.g. "42" becomes 42L; unparseable text or any
        // other type leaves it null.
        @Suppress("DEPRECATION") val id = when (val v = intent.extras?.get("entity_id")) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }
        model.openRoute(NotificationRoute(screen, id))
    }
}
