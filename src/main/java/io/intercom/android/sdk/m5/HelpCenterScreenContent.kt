/*
 * Renders the help-center destination for a navigation back-stack entry. It builds the help-center
 * view model, works out which collections to show from the screen scenario, and passes both to
 * HelpCenterScreen with an up-navigation callback built from the nav controller and root activity.
 */
package io.intercom.android.sdk.m5

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.helpcenter.collections.HelpCenterViewModel
import io.intercom.android.sdk.m5.helpcenter.HelpCenterScreen

internal class HelpCenterScreenContent(
    private val rootActivity: IntercomRootActivity,
    private val screenScenario: IntercomScreenScenario,
    private val navController: NavHostController,
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(navBackStackEntry: NavBackStackEntry) {
        val helpCenterViewModel = HelpCenterViewModel.create(
            rootActivity,
            Injector.get().helpCenterApi,
            "collection_list"
        )
        // A multi-collection scenario passes its ID list through, and a single-collection scenario
        // becomes a one-element list. Every other scenario yields an empty list.
        val args = screenScenario.let {
            when (it) {
                is IntercomScreenScenario.HelpCenterCollections -> it.collectionIds
                is IntercomScreenScenario.HelpCenterCollection -> listOf(it.collectionId)
                else -> emptyList()
            }
        }
        HelpCenterScreen(
            helpCenterViewModel = helpCenterViewModel,
            collectionIds = args,
            onNavigateUp = helpCenterCallback1(navController, rootActivity)
        )
        // The constant key means the "help" space view is recorded once per entry into
        // composition, not on every recomposition.
        LaunchedEffect(key1 = "") {
            Injector.get().metricTracker.viewedSpace("help")
        }
    }
}
