/*
 * Shows items[i] as a DocCard and writes any media preview the card requests into the caller's
 * shared previewDelegate state.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solvolix.app.data.Api
import com.solvolix.app.data.LibraryDoc

@Composable
fun LibraryDocItem(
    items: List<LibraryDoc>,
    i: Int,
    api: Api,
    previewDelegate: MutableState<MediaPreview?>,
) {
    val doc = items[i]
    // Remembered without keys, so DocCard receives the same lambda instance on every
    // recomposition.
    val onPreviewMedia = remember {
        { preview: MediaPreview? ->
            previewDelegate.value = preview
        }
    }
    DocCard(doc, api, onPreviewMedia)
}
