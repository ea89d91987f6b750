package gr.peldero.tv2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

// Tiny bitmap loader: memory LRU + on-disk cache, background downloads.
object ImageLoader {
    private var dir: File? = null
    /**
     * sizeOf counts kilobytes, so the limit (an eighth of the heap) is measured in KB, not entries.
     */
    private val mem = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        dir = File(context.cacheDir, "logos").apply { mkdirs() }
    }

    fun load(url: String?, view: ImageView) {
        // The tag records the latest URL for this view, blank included; a recycled view drops
        // older results.
        view.tag = url
        if (url.isNullOrBlank()) {
            view.setImageDrawable(null)
            return
        }
        mem.get(url)?.let {
            view.setImageBitmap(it)
            return
        }
        view.setImageDrawable(null) // reused view: hide stale logo
        pool.execute {
            // Disk is tried before network. A failed download leaves the view blank and caches
            // nothing.
            val bmp = fromDisk(url) ?: download(url)?.also { saveDisk(url, it) } ?: return@execute
            mem.put(url, bmp)
            main.post { if (view.tag == url) view.setImageBitmap(bmp) }
        }
    }

    /**
     * A negative hash gives a name with a leading '-'.
     */
    private fun key(url: String) = url.hashCode().toString(16)

    // Disk cache is unavailable until init() has been called.
    private fun fileFor(url: String): File? = dir?.let { File(it, key(url)) }

    private fun fromDisk(url: String): Bitmap? {
        val f = fileFor(url) ?: return null
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }

    private fun saveDisk(url: String, bmp: Bitmap) {
        val f = fileFor(url) ?: return
        runCatching {
            // PNG is lossless, so the quality value is ignored.
            FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 90, it) }
        }
    }

    private fun download(url: String): Bitmap? {
        return runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 7000
            c.readTimeout = 9000
            c.setRequestProperty("User-Agent", "TV2-Android/1.0")
            try {
                // Returns from download; finally still disconnects.
                if (c.responseCode !in 200..299) return null
                val bytes = c.inputStream.use { it.readBytes() }
                // Decode downscaled (width at most 480px) to save memory.
                val opts = BitmapFactory.Options().apply {
                    // This pass only reads dimensions, allocating no pixels.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                if (opts.outWidth <= 0) return null
                var sample = 1
                // Halves until width fits: 1200 px gives sample 4, decoding at 300 px.
                while (opts.outWidth / sample > 480) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample })
            } finally {
                c.disconnect()
            }
        }.getOrNull()
    }
}
