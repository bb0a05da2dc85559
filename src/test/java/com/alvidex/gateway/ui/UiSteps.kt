package com.alvidex.gateway.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

/** What the user does on the Compose screens: type into a labelled field, tap a text. */
fun ComposeTestRule.type(label: String, text: String) {
    // hasSetTextAction stops other nodes that show the same words, such as a title, from matching.
    onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
}

fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/** Waits (the phone running) until a text shows up, whole or in part. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 10_000, step: () -> Unit = {}) {
    waitUntil(timeoutMs) {
        step()
        // A substring match, so the words are also found inside a longer message.
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}
