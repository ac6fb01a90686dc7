/*
 * Suspending shortcut that asks the update manager for the status of id prev.
 */
package com.solvolix.app.ui

import com.solvolix.app.UpdateManager

internal suspend fun updatePromptHostPrevStatus(um: UpdateManager, prev: Long) = um.status(prev)
