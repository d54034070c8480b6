/*
 * Wraps the conversation screen's top bar as a composable function object. Calling it renders
 * ConversationTopAppBar from the stored ui state and passes the back, ticket-detail, help-center,
 * menu and metric callbacks through unchanged. Only the title tap gets extra logic: it checks the
 * screen state, then runs onTitleClicked and afterwards hideKeyboardAndShowBottomSheet with the
 * shared keyboard controller, scope, sheet-open state and keyboard state.
 */
package io.intercom.android.sdk.m5.conversation.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.states.ConversationalMessengerDestination
import io.intercom.android.sdk.m5.conversation.ui.components.ConversationTopAppBar
import io.intercom.android.sdk.m5.conversation.utils.BoundState
import io.intercom.android.sdk.models.Avatar
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is fixed at construction, so a changed uiState or callback needs a new instance, and
 * the title check always reads the uiState given then.
 */
private class ConversationTopAppBarContent(
    private val boundState: BoundState,
    private val uiState: ConversationUiState,
    private val onBackClick: () -> Unit,
    private val navigateToTicketDetail: () -> Unit,
    private val navigateToHelpCenter: (String) -> Unit,
    private val onMenuClicked: (Context, Avatar?) -> Unit,
    private val trackMetric: (String) -> Unit,
    private val onTitleClicked: () -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val coroutineScope: CoroutineScope,
    private val openBottomSheet: MutableState<Boolean>,
    private val keyboardAsState: State<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ConversationTopAppBar(
            boundState = boundState,
            topAppBarUiState = uiState.topAppBarUiState,
            onBackClick = onBackClick,
            onTitleClick = {
                if (uiState is ConversationUiState.Content &&
                    uiState.conversationalMessengerDestination == ConversationalMessengerDestination.CONVERSATION
                ) {
                    // This runs only for Content on the CONVERSATION destination; in any other
                    // state the title tap does nothing at all.
                    onTitleClicked()
                    hideKeyboardAndShowBottomSheet(
                        keyboardController,
                        coroutineScope,
                        openBottomSheet,
                        keyboardAsState
                    )
                }
            },
            navigateToTicketDetail = navigateToTicketDetail,
            navigateToHelpCenter = navigateToHelpCenter,
            onMenuClicked = onMenuClicked,
            trackMetric = trackMetric
        )
    }
}
