/*
 * A callback object that stores each MediaPreview it receives in the shared state, replacing any
 * earlier value.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState

internal class ChatBodyPreview(private val chatPreview: MutableState<MediaPreview?>) : (MediaPreview) -> Unit {
                override fun invoke(p: MediaPreview) { chatPreview.value = p }
            }
