package com.solvolix.app.ui

/**
 * It declares no members of its own.
 */
object VyIcons
