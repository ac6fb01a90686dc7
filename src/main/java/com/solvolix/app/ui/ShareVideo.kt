/*
 * Shares a video by handing each argument unchanged to shareMedia, with vidName as the name.
 */
package com.solvolix.app.ui

import android.content.Context
import com.solvolix.app.data.Api

suspend fun shareVideo(context: Context, api: Api, url: String, vidName: String, sharePrep: String, shareFail: String) {
    shareMedia(context, api, url, vidName, sharePrep, shareFail)
}
