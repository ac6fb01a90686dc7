/*
 * Shares an image by passing all arguments straight to shareMedia, using imgName as the name.
 */
package com.solvolix.app.ui

import android.content.Context
import com.solvolix.app.data.Api

suspend fun shareImage(context: Context, api: Api, url: String, imgName: String, sharePrep: String, shareFail: String) {
    shareMedia(context, api, url, imgName, sharePrep, shareFail)
}
