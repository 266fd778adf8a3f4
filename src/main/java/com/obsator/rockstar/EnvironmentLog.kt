/*
 * Keeps a text log file in Rockstar.fileDirectory and mirrors each message to logcat, tagged by
 * the Service class or the activity name. Every write goes through addToEnvironmentLog, which
 * timestamps the line under a lock on the file object and trims the file once it passes 1 MiB. get
 * returns the lines newest first.
 */
package com.obsator.rockstar

import android.app.Service
import android.text.format.DateFormat
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileNotFoundException
import java.util.Date

object EnvironmentLog {
    private val environmentLog = File(Rockstar.fileDirectory, "/environment_log.txt")

    /**
     * Evaluated once when the object is first used, writing a start marker; it must stay below
     * environmentLog, or the file would still be null here.
     */
    val ignore = addToEnvironmentLog("Application Started")

    fun get() : String {
        // The file ends in "\n", so lines() yields a trailing empty string that becomes a blank
        // first line after reversing.
        return environmentLog.readText().lines().reversed().joinToString("\n")
    }

    private fun addToEnvironmentLog(message: String) {
        synchronized(environmentLog) {
            try {
                // appendText creates the file if needed; on FileNotFoundException the message is
                // dropped.
                environmentLog.appendText(DateFormat.format("yyyy-MM-dd HH:mm:ss", Date()).toString() + " - $message\n")
            } catch (e: FileNotFoundException) {
                return
            }
            val environmentLogSize = environmentLog.length()
            // 1mb size limit
            if (environmentLogSize > 1048576) {
                // The check runs after appending, so the file may pass the limit by one entry.
                // Trimming keeps the last 524288 bytes: a 1048600-byte file keeps bytes 524312
                // onward, so the first kept line may start mid-line.
                val half = 1048576 / 2
                val contents = environmentLog.readBytes()
                environmentLog.writeBytes(contents.copyOfRange(contents.size - half, contents.size))
            }
        }
    }

    private fun getTagName(context: AppCompatActivity?): String {
        return if (context != null) {
            context.localClassName.replace("com.obsator.rockstar.", "")
        } else
            "Rockstar"
    }

    fun log(message : String, service: Service) {
        Log.v(service::class.simpleName, message)
        addToEnvironmentLog("INFO: " + service::class.simpleName + ", " + message)
    }

    fun log(message : String, context: AppCompatActivity?) {
        val tagName = getTagName(context)
        Log.v(tagName, message)
        addToEnvironmentLog("INFO: " + tagName + ", " + message)
    }

    fun warn(message : String, service: Service) {
        Log.w(service::class.simpleName, message)
        addToEnvironmentLog("WARNING: " + service::class.simpleName + ", " + message)
    }

    fun warn(message : String, context: AppCompatActivity?) {
        val tagName = getTagName(context)
        Log.w(tagName, message)
        addToEnvironmentLog("WARNING: " + tagName + ", " + message)
    }

    fun error(message : String, service: Service, ex: Exception?) {
        Log.e(service::class.simpleName, message, ex)
        // This Service overload adds the exception's toString after a newline, which get's line
        // reversal then splits; the activity overloads below turn newlines into <br> to keep each
        // entry on one line.
        var tag = "<rockstar_error_tag>"
        tag += "ERROR: " + service::class.simpleName + ", " + message
        if (ex != null) {
            tag += "\n$ex"
        }
        tag += "</rockstar_error_tag>"
        addToEnvironmentLog(tag)
    }

    fun error(message : String, context: AppCompatActivity?, ex: Exception?) {
        val tagName = getTagName(context)
        Log.e(tagName, message, ex)
        var tag = "<rockstar_error_tag>"
        tag += "ERROR: " + tagName + ", " + message
        if (ex != null) {
            // A null message becomes empty, leaving a bare <br>.
            tag += "<br>" + ex.localizedMessage.orEmpty().replace("\n", "<br>")
        }
        tag += "</rockstar_error_tag>"
        addToEnvironmentLog(tag)
    }
    fun error(message : String, context: AppCompatActivity?, t: Throwable?) {
        val tagName = getTagName(context)
        Log.e(tagName, message, t)
        var tag = "<rockstar_error_tag>"
        tag += "ERROR: " + tagName + ", " + message
        if (t != null) {
            tag += "<br>" + t.localizedMessage.orEmpty().replace("\n", "<br>")
        }
        tag += "</rockstar_error_tag>"
        addToEnvironmentLog(tag)
    }
}
