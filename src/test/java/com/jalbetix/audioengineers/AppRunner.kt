package com.jalbetix.audioengineers

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The README's start command: launches MainActivity under Robolectric and prints what the screen shows. */
@RunWith(AndroidJUnit4::class)
class AppRunner {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        compose.waitForIdle()
        Thread.sleep(2000)
        compose.waitForIdle()
        println(compose.onRoot().printToString(maxDepth = 60))
    }
}
