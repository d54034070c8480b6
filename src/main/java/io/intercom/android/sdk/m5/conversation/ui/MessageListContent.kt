/*
 * Draws the conversation's message list as the content of an animated visibility block and
 * forwards the content rows and item callbacks to MessageList. It is built from the enclosing
 * box's scope, the outer padding, the state, the scroll state and the bound state. invoke centers
 * the list in that box and pads it around the composer according to the bottom bar state. It also
 * decides from the composer mode whether timestamps animate.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import io.intercom.android.sdk.m5.conversation.states.ComposerState
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.ui.components.MessageList
import io.intercom.android.sdk.m5.conversation.utils.BoundState

/**
 * The AnimatedVisibilityScope receiver lets an instance be passed directly as an
 * AnimatedVisibility content lambda.
 */
internal class MessageListContent(private val boxScope: BoxWithConstraintsScope,
                                  private val paddingValues: PaddingValues,
                                  private val uiState: ConversationUiState,
                                  private val scrollState: ScrollState,
                                  private val boundState: BoundState,
                                  private val onSuggestionClick: (String) -> Unit,
                                  private val onReplyClicked: (String) -> Unit,
                                  private val onRetryMessageClicked: (String) -> Unit,
                                  private val onRetryImageClicked: (String) -> Unit,
                                  private val onSubmitAttribute: (String) -> Unit,
                                  private val navigateToTicketDetail: () -> Unit,
                                  private val onCreateTicket: (String) -> Unit,
                                  private val navigateToAnotherConversation: (String) -> Unit) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun AnimatedVisibilityScope.invoke() {
            // Every read of uiState casts it to Content, so the list must only be shown for
            // content states or the cast throws. align is only available inside the box's scope,
            // which is why it is called through boxScope.run. Two callbacks are renamed on the
            // way: onReplyClicked becomes onReplyClick, and navigateToTicketDetail becomes
            // onTicketTimelineCardClick. Timestamps animate only when the composer is in text or
            // voice input; any other composer state turns the animation off. The test tag lets UI
            // tests locate the list.
            MessageList(
                modifier = boxScope.run { Modifier.align(Alignment.Center) }
                    .padding(
                        getPaddingValuesForComposer(
                            paddingValues,
                            (uiState as ConversationUiState.Content).bottomBarUiState,
                        )
                    )
                    .testTag("message list"),
                contentRows = (uiState as ConversationUiState.Content).contentRows,
                scrollState = scrollState,
                boundState = boundState,
                onSuggestionClick = onSuggestionClick,
                onReplyClick = onReplyClicked,
                onRetryMessageClick = onRetryMessageClicked,
                onRetryImageClick = onRetryImageClicked,
                onSubmitAttribute = onSubmitAttribute,
                onTicketTimelineCardClick = navigateToTicketDetail,
                onCreateTicket = onCreateTicket,
                animateTimestamp = (uiState as ConversationUiState.Content).bottomBarUiState.composerState is ComposerState.TextInput ||
                    (uiState as ConversationUiState.Content).bottomBarUiState.composerState is ComposerState.VoiceInput,
                navigateToAnotherConversation = navigateToAnotherConversation
            )
    }
}
