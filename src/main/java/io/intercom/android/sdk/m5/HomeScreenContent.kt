/*
 * Renders the home destination inside a modal bottom sheet. It creates a HomeViewModel and ties it
 * to the current lifecycle owner through a disposable effect. It then gives HomeScreen a top
 * padding and a visible height, both computed from the sheet state and the tracked sheet height.
 * Navigation callbacks are built from the nav controller and root activity, and sheet actions run
 * as coroutines on the scope passed to the constructor, since click handlers cannot suspend.
 */
package io.intercom.android.sdk.m5

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.m5.home.screens.HomeScreen
import io.intercom.android.sdk.m5.home.viewmodel.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeScreenContent(
    private val rootActivity: IntercomRootActivity,
    private val sheetState: ModalBottomSheetState,
    private val sheetHeightAsState: MutableState<Float>,
    private val navController: NavHostController,
    private val scope: CoroutineScope
) : @Composable (NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(navBackStackEntry: NavBackStackEntry) {
        val homeViewModel = HomeViewModel.create(rootActivity, Injector.get().messengerApi)
        val lifecycleOwner = LocalLifecycleOwner.current
        val lifecycleEffect = homeLifecycleEffect(lifecycleOwner, homeViewModel)
        // The lifecycle owner is the only key, so the effect is disposed and set up again only
        // when the owner changes, not on each recomposition.
        DisposableEffect(lifecycleOwner, lifecycleEffect)
        val density = LocalDensity.current

        // The close handler runs the sheet action inside a coroutine launched on the injected
        // scope, passing it the sheet state and activity.
        HomeScreen(
            homeViewModel = homeViewModel,
            // Top padding derived from the sheet position and the system bar inset
            topContentPadding = with(density) {
                // The padding comes back in pixels and is converted to dp with the current
                // density. The system-bar top inset is also given in pixels for the same density.
                getEquivalentTopPadding(
                    sheetState,
                    WindowInsets.systemBars.getTop(density),
                    sheetHeightAsState
                ).toDp()
            },
            visibleContentHeightInPx = getVisibleContentHeight(sheetState, sheetHeightAsState),
            onMessagesTabSelected = homeCallback3(navController),
            onHelpTabSelected = homeCallback4(navController),
            onNewConversationClicked = homeCallback5(navController),
            onNavigateToConversation = homeCallback6(rootActivity, navController),
            closeSheet = homeCallback7(rootActivity, navController),
            onCloseClick = { scope.launch { sheetExpandAction()(sheetState, rootActivity) } },
            onPullUpEnabled = {
                when {
                    // Expanding is skipped when the sheet is already expanded, so repeated pull-up
                    // events do not start redundant animations.
                    sheetState.currentValue != ModalBottomSheetValue.Expanded -> scope.launch {
                        sheetState.animateTo(ModalBottomSheetValue.Expanded)
                    }
                }
            }
        )
        // The constant key makes the launch effect run once when this entry enters composition.
        LaunchedEffect(key1 = "") {
            homeLaunchEffect()()
        }
    }
}
