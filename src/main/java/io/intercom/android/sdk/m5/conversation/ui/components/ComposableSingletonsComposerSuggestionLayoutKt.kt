/*
 * Holds a composable lambda that renders the suggestion layout with a fixed prompt and three
 * sample reply options. Its click handler does nothing, so the layout can be shown without live
 * conversation data.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.runtime.Composable
import io.intercom.android.sdk.m5.conversation.states.ContentRow
import io.intercom.android.sdk.ui.ReplySuggestion

object `ComposableSingletons$ComposerSuggestionLayoutKt` {
  /**
   * Each suggestion gets its own id alongside its label.
   */
  internal var lambda_1: @Composable () -> Unit = {
    val suggestions = listOf(
      ReplySuggestion(id = "1", text = "Option 1"),
      ReplySuggestion(id = "2", text = "Option 2"),
      ReplySuggestion(id = "3", text = "Option 3")
    )
    ComposerSuggestionLayout(contentRow = ContentRow.ComposerSuggestionRow("How can we help?", suggestions), onSuggestionClick = {})
  }
}
