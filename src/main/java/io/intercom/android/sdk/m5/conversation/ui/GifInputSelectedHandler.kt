/*
 * Adapts a no-argument callback so that choosing GIF input first runs onGifInputSelected and then
 * calls showBottomSheet with the shared scope and sheet-open state.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class GifInputSelectedHandler(
    private val onGifInputSelected: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val openBottomSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onGifInputSelected()
        showBottomSheet(coroutineScope, openBottomSheet)
    }
}
