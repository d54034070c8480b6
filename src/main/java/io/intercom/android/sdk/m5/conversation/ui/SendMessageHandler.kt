/*
 * Sends a message only after scrolling the content to its end, doing both inside a coroutine
 * launched on the given scope.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import io.intercom.android.sdk.m5.conversation.ui.components.composer.TextInputSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SendMessageHandler(
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState,
    private val onSendMessage: (String, TextInputSource) -> Unit
) : (String, TextInputSource) -> Unit {
    override fun invoke(text: String, textInputSource: TextInputSource) {
        // The call returns at once, so onSendMessage runs later. Scrolling by Float.MAX_VALUE
        // stops at the scroll state's maximum, and if the scope is cancelled first, the message is
        // never passed on.
        coroutineScope.launch {
            // Scroll to the end before sending
            scrollState.scrollBy(Float.MAX_VALUE)
            onSendMessage(text, textInputSource)
        }
    }
}
