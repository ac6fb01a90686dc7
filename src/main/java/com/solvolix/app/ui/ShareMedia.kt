package com.solvolix.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.solvolix.app.data.Api
import java.io.File

/**
 * Downloads the file into cacheDir/shared/ (served by the app's FileProvider) and hands it to the
 * system share sheet. Any failure, download or share, shows [failed] instead.
 */
suspend fun shareMedia(context: Context, api: Api, url: String, name: String, preparing: String, failed: String) {
    Toast.makeText(context, preparing, Toast.LENGTH_SHORT).show()
    try {
        val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, name.replace("/", "-"))
        api.downloadTo(url, file)
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(context.contentResolver.getType(uri) ?: "*/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        Toast.makeText(context, failed, Toast.LENGTH_SHORT).show()
    }
}
