/*
 * Wraps startConversationFromHome in a function object that just invokes it, adding no checks or
 * state.
 */
package io.intercom.android.sdk.m5.conversation.ui

private class StartConversationFromHomeHandler(
    private val startConversationFromHome: () -> Unit
) : () -> Unit {
    override fun invoke() {
        startConversationFromHome.invoke()
    }
}
