package com.solvolix.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// Stockage des préférences de l'application (jeton de session, utilisateur, réglages).
class Store(context: Context) {
    // Les données sont chiffrées au repos via EncryptedSharedPreferences
    // (clé maîtresse AES256_GCM). Fallback non chiffré si indisponible.
    private val prefs: SharedPreferences = try {
        val master = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "solvolix_secure",
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // If the master key or the encrypted file cannot be created, values go to a separate plain
        // file, so values saved in the encrypted file are not read back.
        context.getSharedPreferences("solvolix_plain", Context.MODE_PRIVATE)
    }

    var server: String
        get() = prefs.getString("server", "https://app-server.example") ?: "https://app-server.example"
        set(v) = prefs.edit().putString("server", v.trimEnd('/')).apply()

    /**
     * Assigning null removes the key, so later reads return null.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    /** The state sent with the Google sign-in in progress; its callback must bring it back. */
    var authState: String?
        get() = prefs.getString("authState", null)
        set(v) = prefs.edit().putString("authState", v).apply()

    var userJson: String?
        get() = prefs.getString("user", null)
        set(v) = prefs.edit().putString("user", v).apply()

    var model: String
        get() = prefs.getString("model", "minimax-m3.1-flash") ?: "minimax-m3.1-flash"
        set(v) = prefs.edit().putString("model", v).apply()

    /**
     * Any value other than "en" is stored as "fr".
     */
    var lang: String
        get() = prefs.getString("lang", "fr") ?: "fr"
        set(v) = prefs.edit().putString("lang", if (v == "en") "en" else "fr").apply()

    // Correspondance persistante conversation mobile → conversation PC.
    var convPcMap: String
        get() = prefs.getString("convPcMap", "") ?: ""
        set(v) = prefs.edit().putString("convPcMap", v).apply()

    // Accès distant global activé ou non.
    var remoteGlobal: Boolean
        get() = prefs.getBoolean("remoteGlobal", false)
        set(v) = prefs.edit().putBoolean("remoteGlobal", v).apply()

    // Version (versionCode) que l'utilisateur a signalé de ne plus proposer.
    var updateDismissedCode: Int
        get() = prefs.getInt("updateDismissedCode", 0)
        set(v) = prefs.edit().putInt("updateDismissedCode", v).apply()

    // Suivi du téléchargement de la mise à jour : identifiant du téléchargement, code et nom de version.
    var updateDownloadId: Long
        get() = prefs.getLong("updateDownloadId", -1L)
        set(v) = prefs.edit().putLong("updateDownloadId", v).apply()

    /**
     * Reads 0 until a download is recorded, while updateDownloadId reads -1 in the same case.
     */
    var updateDownloadCode: Int
        get() = prefs.getInt("updateDownloadCode", 0)
        set(v) = prefs.edit().putInt("updateDownloadCode", v).apply()

    var updateDownloadVersion: String
        get() = prefs.getString("updateDownloadVersion", "") ?: ""
        set(v) = prefs.edit().putString("updateDownloadVersion", v).apply()

    /**
     * Only the token and user are removed; server, model, language and update state remain.
     */
    fun logout() = prefs.edit().remove("token").remove("user").apply()
}
