/*
 * Keeps composer content as composable lambdas stored in fields, so the same instances can be
 * handed to other composables. The surface lambda reads the composer lambda, so the two share the
 * content they draw.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object `ComposableSingletons$MessageComposerKt` {
  internal var lambda_1: @Composable () -> Unit = {
    Text("Enter your message...")
  }

  /**
   * The RowScope receiver means this can only be invoked where a row scope is in place.
   */
  internal var lambda_2: @Composable RowScope.() -> Unit = {
    Text("Send")
  }

  /**
   * The surface lambda below reads this field each time it runs, so reassigning it changes what
   * the surface shows.
   */
  internal var lambda_3: @Composable () -> Unit = {
    MessageComposer {  }
  }

  // Reuses the composer preview above as the surface content
  internal var lambda_4: @Composable () -> Unit = {
    Surface(modifier = Modifier, content = lambda_3)
  }
}
