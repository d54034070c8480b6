/*
 * Handles a chosen GIF block by calling hideBottomSheet first and only afterwards passing the same
 * block, unchanged, to onGifClick.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.runtime.MutableState
import io.intercom.android.sdk.blocks.lib.models.Block
import kotlinx.coroutines.CoroutineScope

private class GifSelectedHandler(
    private val onGifClick: (Block) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val openBottomSheet: MutableState<Boolean>
) : (Block) -> Unit {
    override fun invoke(block: Block) {
        hideBottomSheet(coroutineScope, openBottomSheet)
        onGifClick(block)
    }
}
