/*
 * Handles choosing media input by running onMediaInputSelected, then calling
 * hideKeyboardAndShowBottomSheet with the optional keyboard controller, the shared scope, the
 * sheet-open state and the keyboard visibility state.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

private class MediaInputSelectedHandler(
    private val onMediaInputSelected: () -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val coroutineScope: CoroutineScope,
    private val openBottomSheet: MutableState<Boolean>,
    private val keyboardAsState: State<Boolean>
) : () -> Unit {
    /**
     * The caller's callback always runs before the sheet helper, even when keyboardController is
     * null.
     */
    override fun invoke() {
        onMediaInputSelected()
        hideKeyboardAndShowBottomSheet(
            keyboardController,
            coroutineScope,
            openBottomSheet,
            keyboardAsState
        )
    }
}
