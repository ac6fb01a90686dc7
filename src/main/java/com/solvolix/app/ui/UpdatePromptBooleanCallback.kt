package com.solvolix.app.ui

import androidx.compose.runtime.MutableState
import com.solvolix.app.UpdateManager
import com.solvolix.app.data.Store
import com.solvolix.app.data.UpdateInfo

// Hands the Boolean argument on to the prompt handler together with the captured prompt state.
class UpdatePromptBooleanCallback(
    val needAllow: MutableState<Boolean>,
    val store: Store,
    val manager: UpdateManager,
    val downloading: MutableState<Boolean>,
    val pendingInstall: MutableState<Boolean>,
    val installing: MutableState<Boolean>,
    val info: MutableState<UpdateInfo?>,
    val error: MutableState<String>,
    val activeId: MutableState<Long>,
    val checkedOnce: MutableState<Boolean>,
    val lastCheck: MutableState<Long>,
    val pendingTarget: MutableState<String?>,
) : Function1<Boolean, Unit> {
    /**
     * Arguments go in constructor order with the Boolean last. The handler takes them by position,
     * so a new state field must be added to both lists together.
     */
    override fun invoke(it: Boolean) {
        updatePromptBooleanCallback(
            needAllow, store, manager, downloading, pendingInstall, installing, info, error,
            activeId, checkedOnce, lastCheck, pendingTarget, it,
        )
    }
}
