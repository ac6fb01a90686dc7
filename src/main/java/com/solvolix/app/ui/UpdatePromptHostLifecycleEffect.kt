/*
 * Forwards each lifecycle event of owner to onEvent for as long as this composable stays in
 * composition.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Observes the host's lifecycle while it is in composition. */
@Composable
internal fun UpdatePromptLifecycleEffect(
    owner: LifecycleOwner,
    onEvent: (Lifecycle.Event) -> Unit,
) {
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> onEvent(event) }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops events reaching a caller that has left
        // composition.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
