/*
 * Wraps hideBottomSheet as a plain no-argument function so that the shared coroutine scope and
 * sheet-open state need not be passed at each call site.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class HideBottomSheetAction(
    private val coroutineScope: CoroutineScope,
    private val openBottomSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        hideBottomSheet(coroutineScope, openBottomSheet)
    }
}
