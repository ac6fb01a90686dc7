/*
 * Wraps onReceive in a BroadcastReceiver and hands it to um together with filter while in
 * composition, then unregisters it when the effect is disposed.
 */
package com.solvolix.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.solvolix.app.UpdateManager

/** Registers a BroadcastReceiver with the update manager while in composition. */
@Composable
internal fun UpdatePromptHostReceiverEffect(
    um: UpdateManager,
    filter: IntentFilter,
    onReceive: (Intent) -> Unit,
) {
    // Changing um or filter disposes the old receiver and registers a new one.
    DisposableEffect(um, filter) {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                // Null intents are dropped, so onReceive only ever gets a non-null Intent.
                intent?.let(onReceive)
            }
        }
        um.register(r, filter)
        onDispose { um.unregisterReceiver(r) }
    }
}
