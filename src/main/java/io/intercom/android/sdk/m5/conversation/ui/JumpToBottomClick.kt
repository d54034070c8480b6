/*
 * Handles a jump-to-bottom button press: it starts the scroll in a coroutine and, without waiting
 * for it, reports a scroll position to the click callback.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density

import io.intercom.android.sdk.m5.conversation.states.ConversationUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JumpToBottomClick(private val coroutineScope: CoroutineScope,
                                 private val onJumpToBottomButtonClicked: (scrollPosition: Int) -> Unit,
                                 private val scrollState: ScrollState,
                                 private val uiState: ConversationUiState,
                                 private val boxScope: BoxWithConstraintsScope,
                                 private val density: Density) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            JumpToBottomScroll(uiState, scrollState, boxScope, density).scrollToJumpTarget()
        }
        // This runs as soon as launch returns, so it reports maxValue as it stands at click time
        // rather than after the scroll finishes.
        onJumpToBottomButtonClicked(scrollState.maxValue)
    }
}
