/*
 * Navigation argument setup, passed as a builder function, that declares an argument's type as
 * string.
 */
package io.intercom.android.sdk.m5

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

internal object StringNavArgument : (NavArgumentBuilder) -> Unit {
    override fun invoke(builder: NavArgumentBuilder) {
        builder.type = NavType.StringType
    }
}
