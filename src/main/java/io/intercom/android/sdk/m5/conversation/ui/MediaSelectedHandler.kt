/*
 * Handles picked media by calling hideBottomSheet first, then passing the list of Uris, unchanged
 * and possibly empty, to onMediaSelected.
 */
package io.intercom.android.sdk.m5.conversation.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class MediaSelectedHandler(
    private val onMediaSelected: (List<Uri>) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val openBottomSheet: MutableState<Boolean>
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        hideBottomSheet(coroutineScope, openBottomSheet)
        onMediaSelected(uris)
    }
}
