/*
 * Renders the messages inbox destination for a navigation back-stack entry. Its callbacks record
 * metrics, start the conversation activity, or navigate with the nav controller to the help
 * center, tickets and existing conversations. A "messages" space view is recorded once when the
 * entry enters composition.
 */
package io.intercom.android.sdk.m5

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.activities.IntercomConversationActivity
import io.intercom.android.sdk.inbox.IntercomInboxViewModel
import io.intercom.android.sdk.m5.inbox.InboxScreen

internal class InboxScreenContent(
    private val rootActivity: IntercomRootActivity,
    private val navController: NavHostController
) : @Composable (NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(navBackStackEntry: NavBackStackEntry) {
        val inboxViewModel = IntercomInboxViewModel.create(rootActivity)

        // Remembering the lambda keyed on the activity keeps the same instance across
        // recompositions, and builds a new one only when the activity changes.
        val startNewConversationClick: () -> Unit = remember(rootActivity) {
            {
                // The click metric is recorded before the composer activity starts, so it is
                // logged even if the launch fails.
                Injector.get().metricTracker.clickedNewConversation("messages")
                rootActivity.startActivity(IntercomConversationActivity.openComposer(rootActivity, ""))
            }
        }

        InboxScreen(
            inboxViewModel = inboxViewModel,
            onNewConversationClick = startNewConversationClick,
            onHelpCenterNavigationClick = { navController.navigate(IntercomDestination.HELP_CENTER.name) },
            onShowTicketClick = inboxCallback3(navController, rootActivity),
            onNavigateToConversation = {
                Injector.get().metricTracker.clickedConversation("messages", it.conversation)
                openConversation(rootActivity, it.conversation, navController)
            },
        )
        // The constant key means the view metric fires once per entry into composition rather than
        // on each recomposition.
        LaunchedEffect(key1 = "") {
            Injector.get().metricTracker.viewedSpace("messages")
        }
    }
}
