/*
 * Scrolls a ScrollState to its current maximum offset, the end of its content.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState

internal class ScrollToBottom(private val scrollState: ScrollState) {
    suspend fun scrollToBottom() {
        scrollState.scrollTo(scrollState.maxValue)
    }
}
