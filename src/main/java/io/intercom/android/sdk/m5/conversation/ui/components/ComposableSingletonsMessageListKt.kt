/*
 * Builds a fixed set of conversation rows and renders them through the message list. The rows are
 * a slower-response notice, a team presence row with three avatars and two lines of text, and two
 * message parts. The parts are built with the part builder. One is flagged as admin and carries
 * two paragraph blocks. The other is flagged as non-admin and carries a single block, so both
 * participant sides appear together. Suggestion clicks are ignored.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.runtime.Composable
import io.intercom.android.sdk.m5.conversation.states.ContentRow
import io.intercom.android.sdk.models.Avatar
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.views.compose.longParagraphBlock
import io.intercom.android.sdk.views.compose.paragraphBlock
import io.intercom.android.sdk.views.holder.TeamPresenceState

object `ComposableSingletons$MessageListKt` {
  /**
   * All inputs here are constants, so each run of this lambda rebuilds the same rows and parts
   * before passing them to the list.
   */
  internal var lambda_1: @Composable () -> Unit = {
    val expectationRow = ContentRow.TemporaryExpectationRow("Our response times are slower than usual. We\u2019re working hard to get to your message")
    val teamPresenceState = TeamPresenceState(
      listOf(
        Avatar.create("", "A"),
        Avatar.create("", "B"),
        Avatar.create("", "C")
      ),
      "Typically replies in under 1m",
      "Send us a message and one of our teammates will be happy to help you"
    )
    val teamPresenceRow = ContentRow.TeamPresenceRow(teamPresenceState)
    val part = Part.Builder()
      .withParticipantIsAdmin(true)
      .withBlocks(listOf(paragraphBlock, longParagraphBlock))
      .build()
    val anotherPart = Part.Builder()
      .withParticipantIsAdmin(false)
      .withBlocks(listOf(paragraphBlock))
      .build()
    MessageList(
      rows = listOf(
        expectationRow,
        teamPresenceRow,
        ContentRow.MessageRow(part),
        ContentRow.MessageRow(anotherPart)
      ),
      onSuggestionClick = {}
    )
  }

  internal var lambda_2: @Composable () -> Unit = {
  }
}
