/*
 * Stand-in for the Vosk Android library (org.vosk.android): no registry we reach serves it.
 */
package org.vosk.android

import android.content.Context
import android.content.res.AssetManager
import java.io.File

object StorageService {

    /**
     * Copies the asset folder [sourcePath] into [targetPath] under the app's external files dir
     * (its files dir where there is none) and returns that folder's absolute path. It blocks.
     */
    fun sync(context: Context, sourcePath: String, targetPath: String): String {
        val target = File(context.getExternalFilesDir(null) ?: context.filesDir, targetPath)
        copy(context.assets, sourcePath, target)
        return target.absolutePath
    }

    private fun copy(assets: AssetManager, path: String, target: File) {
        val children = assets.list(path).orEmpty()
        if (children.isNotEmpty()) return children.forEach { copy(assets, "$path/$it", File(target, it)) }
        target.parentFile?.mkdirs()
        assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
    }
}
