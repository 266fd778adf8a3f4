/*
 * Downloads an image for a notification on the IO dispatcher and, when it decodes, attaches it to
 * the builder as both large icon and big picture.
 */
package com.obsator.rockstar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.obsator.rockstar.Rockstar.buildURLStringFromPath
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ApplyImageUrlAction(
    private val imageUrl: String,
    private val builder: NotificationCompat.Builder
)
{
    suspend operator fun invoke() : NotificationCompat.Builder?
    {
        // buildURLStringFromPath expands the path; a malformed URL throws here, outside the catch
        // below.
        val url = URL(buildURLStringFromPath(imageUrl, null, false))
        EnvironmentLog.log("Requesting notification image from $url", null)

        val bitmap = withContext(Dispatchers.IO) {
            try {
                url.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (ex: IOException) {
                // A failed read becomes a null bitmap, so invoke returns null instead of throwing.
                null
            }
        }

        if (null != bitmap) {
            // The expanded view shows the picture without the large icon; the same builder is
            // returned for further chaining.
            return builder
                .setLargeIcon(bitmap)
                .setStyle(NotificationCompat
                    .BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null as Bitmap?))
        }

        return null
    }
}
