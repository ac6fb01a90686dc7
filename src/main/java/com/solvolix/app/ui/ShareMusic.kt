/*
 * Shares music by delegating to shareMedia unchanged, passing musicName in the name position.
 */
package com.solvolix.app.ui

import android.content.Context
import com.solvolix.app.data.Api

suspend fun shareMusic(context: Context, api: Api, url: String, musicName: String, sharePrep: String, shareFail: String) {
    shareMedia(context, api, url, musicName, sharePrep, shareFail)
}
