/*
 * Shares a preview's media by passing its url and name, along with both status strings, on to
 * shareMedia.
 */
package com.solvolix.app.ui

import android.content.Context
import com.solvolix.app.data.Api

suspend fun shareMediaPreview(
    ctx: Context,
    api: Api,
    p: MediaPreview,
    sharePreparing: String,
    shareFail: String,
) {
    shareMedia(ctx, api, p.url, p.name, sharePreparing, shareFail)
}
