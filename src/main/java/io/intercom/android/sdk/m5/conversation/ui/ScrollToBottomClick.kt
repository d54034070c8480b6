/*
 * Click handler that launches a scroll to the end in the given scope and returns at once, without
 * waiting for the scroll.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToBottomClick(private val coroutineScope: CoroutineScope,
                                   private val scrollState: ScrollState) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            ScrollToBottom(scrollState).scrollToBottom()
        }
    }
}
