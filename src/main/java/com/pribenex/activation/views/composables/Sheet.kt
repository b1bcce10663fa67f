/*
 * A full-width white panel with rounded top corners and 24 dp of padding, centring its content.
 * Where it sits on screen depends on its caller.
 */
package com.pribenex.activation.views.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The panel at the bottom of the screen that holds the content.
 */
@Composable
fun Sheet(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}
