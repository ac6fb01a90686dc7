/*
 * Wraps the update prompt's disposable effect in an object that can be passed where a
 * DisposableEffect lambda is expected. The constructor captures the lifecycle owner, update
 * manager, coroutine scope, API, store and shared MutableState holders. Invoking it hands them
 * all, plus the effect scope, to updatePromptDisposableEffect.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.solvolix.app.UpdateManager
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import com.solvolix.app.data.UpdateInfo
import kotlinx.coroutines.CoroutineScope

// Runs the prompt's disposable effect with the captured owner, scope and prompt state.
class UpdatePromptDisposableEffect(
    val lifecycleOwner: LifecycleOwner,
    val manager: UpdateManager,
    val scope: CoroutineScope,
    val downloading: MutableState<Boolean>,
    val needAllow: MutableState<Boolean>,
    val pendingInstall: MutableState<Boolean>,
    val store: Store,
    val installing: MutableState<Boolean>,
    val info: MutableState<UpdateInfo?>,
    val api: Api,
    val error: MutableState<String?>,
    val activeId: MutableState<Long>,
    val checkedOnce: MutableState<Boolean>,
    val lastCheck: MutableState<Long>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Several neighbouring arguments are MutableState<Boolean>, so swapping two here would still
     * compile but silently mix up prompt state.
     */
    override fun invoke(it: DisposableEffectScope): DisposableEffectResult =
        updatePromptDisposableEffect(
            lifecycleOwner, manager, scope, downloading, needAllow, pendingInstall, store, installing,
            info, api, error, activeId, checkedOnce, lastCheck, it,
        )
}
