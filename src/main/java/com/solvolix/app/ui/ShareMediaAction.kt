/*
 * Callable share action built from a scope and share arguments. Invoking it returns at once after
 * launching a coroutine, which performs shareMedia with them.
 */
package com.solvolix.app.ui

import android.content.Context
import com.solvolix.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShareMediaAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val api: Api,
    private val url: String,
    private val name: String,
    private val sharePrep: String,
    private val shareFail: String
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            shareMedia(context, api, url, name, sharePrep, shareFail)
        }
    }
}
