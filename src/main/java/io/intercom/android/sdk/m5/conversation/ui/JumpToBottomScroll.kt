/*
 * Scrolls the conversation to the target stored in the jump-to-bottom indicator state, or to the
 * end when no target is set.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density

import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.states.FloatingIndicatorState
import io.intercom.android.sdk.m5.conversation.ui.components.composer.composerHalfSize

internal class JumpToBottomScroll(private val uiState: ConversationUiState,
                                  private val scrollState: ScrollState,
                                  private val boxScope: BoxWithConstraintsScope,
                                  private val density: Density) {
    suspend fun scrollToJumpTarget() {
        // Both casts require a Content state holding a JumpToBottomIndicator; any other state
        // throws ClassCastException.
        val scrollToPosition =
            (uiState as ConversationUiState.Content).floatingIndicatorState.run{ this as FloatingIndicatorState.JumpToBottomIndicator}.jumpToBottomButtonState.scrollToPosition
        // -1 means there is no specific target, so scroll to the very end
        if (scrollToPosition == -1) {
            scrollState.scrollTo(scrollState.maxValue)
        } else {
            // The offset is the box height minus half the composer and minus the top offset,
            // converted to pixels. For example, a 500dp difference at density 2 adds 1000px, so a
            // target of 300 scrolls to 1300. ScrollState clamps that value to maxValue.
            val offset =
                with(density) { (boxScope.run { maxHeight - composerHalfSize } - JumpToBottomNewMessagesTopOffset).roundToPx() }
            scrollState.scrollTo(
                scrollToPosition + offset
            )
        }
    }
}
