/*
 * Supplies GIF selection state: each call returns a new MutableState that starts as null.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.intercom.android.sdk.blocks.lib.models.Block

private object SelectedGifStateFactory : () -> MutableState<Block?> {
    override fun invoke(): MutableState<Block?> = mutableStateOf(null)
}
