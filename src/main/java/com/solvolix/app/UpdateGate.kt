package com.solvolix.app

/**
 * « Mise à jour dispo » ne se montre que si la release publiée est STRICTEMENT
 * plus récente que le code installé et, sauf `force`, plus récente que la
 * version ignorée.
 */
object UpdateGate {
    /**
     * force skips only the dismissed check. Server 12, installed 11 and dismissed 12 prompt only
     * when forced.
     */
    fun shouldPrompt(serverCode: Int, installedCode: Int, dismissedCode: Int, force: Boolean): Boolean =
        serverCode > installedCode && (force || serverCode > dismissedCode)
}
