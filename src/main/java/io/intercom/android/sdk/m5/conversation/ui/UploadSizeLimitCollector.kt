/*
 * Collects conversation ui effects and reacts only to ShowUploadSizeLimitDialog, setting the
 * dialog state to true paired with the effect's upload size limit in MB; every other effect is
 * ignored.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.runtime.MutableState
import io.intercom.android.sdk.m5.conversation.states.ConversationUiEffect
import kotlinx.coroutines.flow.FlowCollector

private class UploadSizeLimitCollector(
    private val showUploadSizeLimitDialog: MutableState<Pair<Boolean, Int?>>
) : FlowCollector<ConversationUiEffect> {

    override suspend fun emit(value: ConversationUiEffect) {
        if (value is ConversationUiEffect.ShowUploadSizeLimitDialog) {
            // The limit slot is nullable, so the dialog state can be true with no limit value.
            showUploadSizeLimitDialog.value = true to value.uploadSizeLimitMB
        }
    }
}
