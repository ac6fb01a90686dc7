/*
 * Suspending pass-through that runs checkForUpdate with the prompt's API, store, update manager
 * and shared state holders, in the same argument order.
 */
package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.UpdateManager
import com.solvolix.app.data.Api
import com.solvolix.app.data.Store
import com.solvolix.app.data.UpdateInfo

internal suspend fun updatePromptHostObs(
    api: Api, store: Store, downloading: MutableState<Boolean>, needAllow: MutableState<Boolean>,
    pendingInstall: MutableState<Boolean>, installing: MutableState<Boolean>,
    info: MutableState<UpdateInfo?>, error: MutableState<String?>, activeId: MutableState<Long>,
    manager: UpdateManager, checkedOnce: MutableState<Boolean>, lastCheck: MutableState<Long>,
) {
    // Because this is suspend, it must be called from a coroutine, such as one started on the
    // captured scope.
    checkForUpdate(
        api, store, downloading, needAllow, pendingInstall, installing, info, error, activeId,
        manager, checkedOnce, lastCheck,
    )
}
