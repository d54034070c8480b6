/*
 * Renders the conversation's bottom bar as a composable function object, drawn only while the
 * conversation state holds content. The constructor captures the state, callbacks, coroutine
 * scope, scroll state, bottom-sheet flag and keyboard handles. invoke passes these to
 * ConversationBottomBar and wraps the send, GIF and media callbacks in action objects. Each action
 * object also receives the coroutine scope and whichever shared scroll, sheet or keyboard state it
 * needs. The other callbacks pass through unchanged.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import io.intercom.android.sdk.blocks.lib.models.Block
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.ui.components.composer.ConversationBottomBar

import kotlinx.coroutines.CoroutineScope

internal class ImeBottomBarContent(private val uiState: ConversationUiState,
                                   private val onInputChange: (String) -> Unit,
                                   private val onNewConversationClicked: () -> Unit,
                                   private val startConversationFromHome: () -> Unit,
                                   private val trackMetric: (String) -> Unit,
                                   private val navigateToAnotherConversation: (String) -> Unit,
                                   private val coroutineScope: CoroutineScope,
                                   private val scrollState: ScrollState,
                                   private val onSendMessage: (String,
                                                               List<Block>) -> Unit,
                                   private val onGifInputSelected: () -> Unit,
                                   private val openBottomSheet: MutableState<Boolean>,
                                   private val onMediaInputSelected: () -> Unit,
                                   private val keyboardController: SoftwareKeyboardController?,
                                   private val keyboardAsState: State<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any state other than Content draws nothing, and the smart cast here is what lets
        // uiState.bottomBarUiState be read below.
        if (uiState is ConversationUiState.Content) {
            // imePadding lifts the bar above the software keyboard while it is open, and the
            // transparent background leaves what is behind the bar visible. The
            // startConversationFromHome wrapper is remembered with the callback as its key, so it
            // keeps the same identity across recompositions until a different callback is
            // supplied. The bar's content height is fixed at 56dp.
            ConversationBottomBar(modifier = Modifier
                .imePadding()
                .background(Color.Transparent),
                bottomBarUiState = uiState.bottomBarUiState,
                onSendMessage = SendMessageAction(
                    coroutineScope,
                    scrollState,
                    onSendMessage
                ),
                onInputChange = onInputChange,
                onGIFSelectionClick = GifInputAction(
                    onGifInputSelected,
                    coroutineScope,
                    openBottomSheet
                ),
                openNewConversation = onNewConversationClicked,
                openMediaPicker = MediaInputAction(
                    onMediaInputSelected,
                    keyboardController,
                    coroutineScope,
                    openBottomSheet,
                    keyboardAsState
                ),
                startConversationFromHome = remember(startConversationFromHome) { { startConversationFromHome() } },
                trackMetric = trackMetric,
                contentDesiredHeight = 56.dp,
                navigateToAnotherConversation = navigateToAnotherConversation
            )
        }
    }
}
