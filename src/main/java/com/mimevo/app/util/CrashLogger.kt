/*
 * Turns an uncaught throwable into a plain-text report and saves it as a timestamped file,
 * choosing the storage API by Android version. logCrash builds the text once. It then tries
 * MediaStore on Android 10+ or the public Downloads folder on older versions. An exception from
 * either path drops to a directory owned by the app. Every path logs where the file ended up.
 */
package com.mimevo.app.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a crash log to the phone's Downloads/MimeVo_crash_logs/ folder, falling back to the
 * app's own files directory.
 */
object CrashLogger {

  private const val TAG = "CrashLogger"
  private const val FOLDER_NAME = "MimeVo_crash_logs"

  fun logCrash(throwable: Throwable, thread: Thread, context: Context) {
    val content = buildCrashContent(throwable, thread)
    // The timestamp has second resolution. Locale.US keeps the digits ASCII whatever the device
    // locale is.
    val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
    val fileName = "crash_$timestamp.txt"

    // Only Exception is caught here, so any failure in the chosen path, including a null insert,
    // reaches the fallback.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveViaMediaStore(context, fileName, content)
      } else {
        saveViaLegacy(context, fileName, content)
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to write crash log, trying fallback", e)
      saveToAppFiles(context, fileName, content)
    }
  }

  /**
   * A header, the time and the thread name come before the full stack trace. The direct cause gets
   * its own labelled section after it.
   */
  private fun buildCrashContent(throwable: Throwable, thread: Thread): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    pw.println("=== Drone Hub Crash Log ===")
    pw.println("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
    pw.println("Thread: ${thread.name}")
    pw.println()
    throwable.printStackTrace(pw)
    if (throwable.cause != null) {
      pw.println()
      pw.println("--- Caused by ---")
      throwable.cause!!.printStackTrace(pw)
    }
    return sw.toString()
  }

  // Android 10+ uses MediaStore API for Downloads (scoped storage)
  private fun saveViaMediaStore(context: Context, fileName: String, content: String) {
    val values =
        ContentValues().apply {
          put(MediaStore.Downloads.DISPLAY_NAME, fileName)
          put(MediaStore.Downloads.MIME_TYPE, "text/plain")
          // MediaStore creates the subfolder from RELATIVE_PATH. No File calls are needed on
          // scoped storage.
          put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER_NAME")
        }
    // A null insert or a null stream throws, so that logCrash falls back to app files.
    val uri =
        context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore insert failed")
    (context.contentResolver.openOutputStream(uri)
        ?: throw IllegalStateException("No output stream for $uri")).use {
      // The use block closes the stream even if write throws, and the exception then reaches
      // logCrash's fallback. toByteArray encodes as UTF-8.
      it.write(content.toByteArray())
      Log.e(TAG, "Crash saved to Downloads/$FOLDER_NAME/$fileName")
    }
  }

  // Android 9 and below use legacy File API
  @Suppress("DEPRECATION")
  private fun saveViaLegacy(context: Context, fileName: String, content: String) {
    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER_NAME)
    // The result of mkdirs is ignored. If the folder is missing, writeText throws and logCrash
    // falls back to app files.
    dir.mkdirs()
    File(dir, fileName).writeText(content)
    Log.e(TAG, "Crash saved to ${dir.absolutePath}/$fileName")
  }

  // Last-resort fallback — always writes if possible
  private fun saveToAppFiles(context: Context, fileName: String, content: String) {
    // Prefers app-specific external storage. getExternalFilesDir returns null when that storage is
    // unavailable, and then internal filesDir is used.
    val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "crash_logs")
    dir.mkdirs()
    File(dir, fileName).writeText(content)
    Log.e(TAG, "Crash saved to app files: ${dir.absolutePath}/$fileName")
  }
}
