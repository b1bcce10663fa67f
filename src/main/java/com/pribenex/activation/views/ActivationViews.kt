/*
 * One composable per activation state, each a fixed message drawn by Message. The progress view is
 * the only one without onDismiss, so it alone shows no Close control.
 */
package com.pribenex.activation.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun ActivationProgressView() {
    // No onDismiss, so nothing can be closed while activation runs.
    Message("Activating…")
}

@Composable
fun ActivationSuccessView(onDismiss: () -> Unit) {
    Message("Your subscription is now active.", onDismiss)
}

@Composable
fun ActivationActiveView(onDismiss: () -> Unit) {
    Message("Your subscription is already active.", onDismiss)
}

@Composable
fun ActivationFailureView(onDismiss: () -> Unit) {
    Message("The code could not be activated.", onDismiss)
}

@Composable
fun ActivationInactiveView(onDismiss: () -> Unit) {
    Message("The code was activated, but the subscription is not active.", onDismiss)
}

/**
 * A message, with a Close control below it when onDismiss is given.
 */
@Composable
private fun Message(text: String, onDismiss: (() -> Unit)? = null) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The colour is set explicitly because BasicText carries no theme colour.
        BasicText(text, style = TextStyle(color = Color.Black))
        if (onDismiss != null) {
            // PribeNexExample's clickText finds this control by its text "Close".
            BasicText(
                "Close",
                modifier = Modifier
                    .clickable(onClick = onDismiss)
                    .background(Color(0xFF1A56DB))
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                style = TextStyle(color = Color.White)
            )
        }
    }
}
