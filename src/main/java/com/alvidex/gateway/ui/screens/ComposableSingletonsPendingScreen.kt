package com.alvidex.gateway.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas used by the pending screen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsPendingScreen {

    // Empty column content.
    internal val emptyColumnContent = composableLambdaInstance(-1541838977, false) @Composable { _: ColumnScope ->
    } as Function3<ColumnScope, Composer, Int, Unit>
}
