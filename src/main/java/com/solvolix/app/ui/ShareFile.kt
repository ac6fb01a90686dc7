/*
 * Shares a file by forwarding every argument unchanged to shareMedia, with fname as the name.
 */
package com.solvolix.app.ui

import android.content.Context
import com.solvolix.app.data.Api

suspend fun shareFile(context: Context, api: Api, url: String, fname: String, sharePrep: String, shareFail: String) {
    shareMedia(context, api, url, fname, sharePrep, shareFail)
}
