/*
 * Shows a bottom sheet over a dimmed overlay, with the sheet's content picked from the view
 * model's activation state. On first composition it hands the app's package name and device
 * details to the view model once. The overlay fades and the sheet slides, both driven by isVisible
 * with the same 300 ms easing, so they come and go together. Every content view except the
 * progress view gets onDismiss.
 */
package com.pribenex.activation.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.pribenex.DeviceInfo
import com.pribenex.activation.ActivationState
import com.pribenex.activation.ActivationViewModel
import com.pribenex.activation.views.composables.Overlay
import com.pribenex.activation.views.composables.Sheet

@Composable
fun ActivationFlow(
    viewModel: ActivationViewModel,
    isVisible: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val packageName = context.packageName
    // This is built on each recomposition, but only the value from the first composition reaches
    // the view model, because the effect below never restarts.
    val deviceInfo = DeviceInfo.fromBuild(context)

    // The Unit key means initiate runs only when this composable enters composition;
    // recompositions and changes to isVisible do not run it again.
    LaunchedEffect(Unit) {
        viewModel.initiate(packageName, deviceInfo)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(animationSpec =  tween(300, easing = EaseInOutCubic)),
            exit = fadeOut(animationSpec =  tween(300, easing = EaseInOutCubic))
        ) {
            Overlay {}
        }
        // Both offset lambdas return the sheet's full height, so a 400 px sheet starts and ends
        // 400 px below its resting place.
        AnimatedVisibility(
            visible = isVisible,
            enter = slideInVertically(
                animationSpec =  tween(300, easing = EaseInOutCubic),
                initialOffsetY = { it }
            ),
            exit = slideOutVertically(
                animationSpec =  tween(300, easing = EaseInOutCubic),
                targetOffsetY = { it }
            ),
            modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            Sheet {
                when (viewModel.activationState.value) {
                    ActivationState.Activating -> {
                        ActivationProgressView()
                    }
                    ActivationState.Success -> {
                        ActivationSuccessView(onDismiss)
                    }
                    ActivationState.Active -> {
                        ActivationActiveView(onDismiss)
                    }
                    ActivationState.Failure -> {
                        ActivationFailureView(onDismiss)
                    }
                    ActivationState.Inactive -> {
                        ActivationInactiveView(onDismiss)
                    }
                    // Other states show an empty sheet
                    else -> {}
                }
            }
        }
    }
}
