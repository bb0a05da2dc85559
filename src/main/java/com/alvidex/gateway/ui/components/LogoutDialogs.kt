/*
 * Renders at most one dialog from a LogoutUiState: a blocking progress dialog while busy, or else
 * an error dialog with retry and done when an error is set. When neither holds, nothing is drawn,
 * so the caller controls the flow by updating the state.
 */
package com.alvidex.gateway.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties

import com.alvidex.gateway.ui.LogoutUiState
import com.alvidex.gateway.ui.theme.StColors
import com.alvidex.gateway.ui.theme.StShapes

/**
 * Shows a non-dismissable progress dialog while signing out, or an error dialog
 * with a retry action when signing out failed.
 */
@Composable
fun LogoutDialogs(
    state: LogoutUiState,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // busy is checked first, so a state with both busy and an error set shows only the progress
    // dialog.
    if (state.busy) {
        // The empty onDismissRequest and confirmButton, together with the DialogProperties flags,
        // give the user no way to close this dialog; it goes away only when busy turns false.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("signing out") },
            text = {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            shape = StShapes.card,
            containerColor = StColors.surfaceHigh,
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        )
    } else if (state.error != null) {
        // Back press, outside tap and done all call onDismiss, while retry calls onRetry;
        // state.error smart-casts to non-null for the Text below.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onRetry) { Text("retry") }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) { Text("done") }
            },
            title = { Text("couldn't sign out") },
            text = {
                Text(state.error, color = StColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
            },
            shape = StShapes.card,
            containerColor = StColors.surfaceHigh,
        )
    }
}
