/*
 * Turns catalog entries into Media3 MediaItems that can be played but not browsed. Channels always
 * get an HLS stream URL under the backend base. Radio stations get one of three stream variants, a
 * subtitle line and a MIME type, all chosen from the quality flag, bitrate and codec. aaPlayable
 * is a separate check for which channels qualify.
 */
package gr.peldero.tv2

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import java.util.Locale

/**
 * Builds Android Auto playback MediaItems for channels and radio stations.
 */
object AaItems {
    const val HEIGHT = 720

    /**
     * The media id is the bare channel id, and the URI is base/stream/id. The MIME type is always
     * M3U8, whatever ch.kind says.
     */
    fun channel(ch: Channel, base: String): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(ch.name)
            .setArtist(ch.category)
            .setIsBrowsable(false)
            .setIsPlayable(true)
        // Channel logos are relative paths joined to base. A blank logo leaves the item without
        // artwork.
        if (ch.logo.isNotBlank()) meta.setArtworkUri(Uri.parse("$base/${ch.logo}"))
        return MediaItem.Builder()
            .setMediaId(ch.id)
            .setUri("$base/stream/${ch.id}")
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setMediaMetadata(meta.build())
            .build()
    }

    fun radio(s: RadioStation, base: String, hq: Boolean): MediaItem {
        // Stream variant, picked from the quality flag and the station bitrate.
        val quality = when {
            // The hq flag wins over bitrate. Without it, a bitrate of 256 gives "raw"
            // (radio2/stream/id, tag "256"), while 128 or an unknown 0 gives "std" (tag "192
            // kbps").
            hq -> "hq"
            s.bitrate >= 192 -> "raw"
            else -> "std"
        }
        val url = when (quality) {
            "hq" -> "$base/radio2/hq/${s.id}"
            "std" -> "$base/radio2/std/${s.id}"
            else -> "$base/radio2/stream/${s.id}"
        }
        val bitrateTag = when (quality) {
            "hq" -> "HQ 320 kbps"
            "std" -> "192 kbps"
            else -> "${s.bitrate}"
        }
        // Locale.US keeps a dot as the decimal separator, so 99.5 formats as "99.5" on every
        // device locale.
        val freq = s.frequency?.let { String.format(Locale.US, "%.1f", it) }
        // A null frequency drops out of the list, and a blank place falls back to area. A result
        // looks like "99.5 · <place> · HQ 320 kbps".
        val sub = listOfNotNull(freq, s.place.ifBlank { s.area }, bitrateTag)
            .joinToString(" · ")
        val meta = MediaMetadata.Builder()
            .setTitle(s.name)
            .setArtist(sub)
            .setIsBrowsable(false)
            .setIsPlayable(true)
        // Unlike channel logos, the radio logo is parsed as a full URI, not joined to base.
        if (s.logo.isNotBlank()) meta.setArtworkUri(Uri.parse(s.logo))
        val mime = when {
            // AAC is declared only for the raw stream with codec exactly "AAC". The hq and std
            // variants are always declared as MPEG audio.
            quality == "raw" && s.codec == "AAC" -> MimeTypes.AUDIO_AAC
            else -> MimeTypes.AUDIO_MPEG
        }
        return MediaItem.Builder()
            .setMediaId("radio:${s.id}")
            .setUri(url)
            .setMimeType(mime)
            .setMediaMetadata(meta.build())
            .build()
    }

    /**
     * True only when kind is exactly "hls" and at least one URL exists.
     */
    fun aaPlayable(ch: Channel) = ch.kind == "hls" && ch.urls.isNotEmpty()
}
