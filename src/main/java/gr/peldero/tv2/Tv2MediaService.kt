/*
 * Runs a Media3 library service that plays TV channels and radio stations through one ExoPlayer
 * and offers them to browsing controllers as a tree of folders. onCreate builds the HTTP source,
 * track selector, player and session in that order, and the inner callback then answers browse,
 * item lookup and add-item requests. Apart from root lookups, each request runs on one worker
 * thread. That thread first loads the channel and radio lists, caching non-empty results in
 * Catalog, and then builds MediaItems through the AaItems helpers. Folder ids are prefix strings
 * from the companion object, and the order of prefix checks in each when block decides which
 * branch an id reaches.
 */
package gr.peldero.tv2

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executors

/**
 * Media3 MediaLibraryService exposing the TV channels and radio stations
 * as a browsable library tree.
 */
class Tv2MediaService : MediaLibraryService() {

    /**
     * Created in onCreate and released in onDestroy. It is shared by the session and by
     * onTaskRemoved.
     */
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    /**
     * A single thread runs every catalog load one after another, so parallel browse requests reuse
     * the first successful fetch from Catalog. It also keeps network work off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        // Set before any item is built, because channelItem reads Api.base when it creates
        // playable items.
        Api.base = Prefs(this).baseUrl
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("TV2-Android/1.0")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
        // Cap video renditions at 1920x720 and prefer the highest supported bitrate.
        val trackSelector = DefaultTrackSelector(this).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(1920, AaItems.HEIGHT)
                    .setForceHighestSupportedBitrate(true)
            )
        }
        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build().apply {
                // Passing true lets the player handle audio focus itself, so it reacts when
                // another app takes the audio output.
                setAudioAttributes(
                    androidx.media3.common.AudioAttributes.Builder()
                        .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                        .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), true
                )
                // Pauses playback when output becomes noisy, such as when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
            }
        // The intent opens MainActivity when a controller opens the session's activity.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val launchPi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        session = MediaLibrarySession.Builder(this, player, LibraryCallback())
            .setSessionActivity(launchPi)
            .build()
    }

    /**
     * Every controller gets the same single session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away leaves the service running while something plays. When nothing is
        // playing, the service stops itself.
        if (!player.isPlaying) stopSelf()
    }

    override fun onDestroy() {
        // The session is released before the player it wraps. shutdownNow drops catalog jobs that
        // are still queued.
        session.release()
        player.release()
        worker.shutdownNow()
        super.onDestroy()
    }

    // ---------------- catalog ----------------

    private fun loadChannels(): List<Channel> {
        // Only a non-empty list counts as cached, so an empty or failed fetch is retried on the
        // next request. A fetch that throws yields an empty list, which shows as empty folders
        // rather than an error.
        if (Catalog.channels.isNotEmpty()) return Catalog.channels
        return runCatching { Api.fetchChannels().also { Catalog.channels = it } }
            .getOrElse { emptyList() }
    }

    private fun loadRadio(): List<RadioStation> {
        if (Catalog.radio.isNotEmpty()) return Catalog.radio
        return runCatching {
            val areaOrder = listOf("Αττική", "Εύβοια", "Αθήνα & Πειραιάς", "Λοιπή Ελλάδα")
            // Stations are sorted first by where their area sits in areaOrder, with unknown areas
            // ranked 99 so they come last. Next comes frequency, where a missing value counts as
            // 999.0, and then name. For example, a station in the second listed area at 88.0 sorts
            // before one in an unlisted area at 87.5.
            Api.fetchRadio()
                .sortedWith(compareBy<RadioStation>({ s -> areaOrder.indexOf(s.area).let { if (it < 0) 99 else it } },
                    { it.frequency ?: 999.0 }, { it.name }))
                .also { Catalog.radio = it }
        }.getOrElse { emptyList() }
    }

    private fun tvCategories(channels: List<Channel>): List<String> {
        val order = listOf("Εθνικά", "Ειδήσεις", "Ψυχαγωγία", "Αθλητικά", "Παιδικά",
            "Μουσική", "Περιφερειακά", "Κύπρος", "Θρησκευτικά", "Θεσμικά", "Οικονομία", "Διεθνή")
        // Categories come only from channels that AaItems.aaPlayable accepts, so a category whose
        // channels all fail that check gets no folder.
        val playable = channels.filter { AaItems.aaPlayable(it) }.map { it.category }.distinct()
        // Listed categories keep this fixed order, and any others follow in the order they first
        // appear. Listed names missing from the data are dropped. With playable [X, Κύπρος], the
        // result is [Κύπρος, X].
        return (order + playable).distinct().filter { it in playable }
    }
    /**
     * Uses the same ordering as tvCategories, applied to station areas with no playability filter.
     */
    private fun radioAreas(radio: List<RadioStation>): List<String> {
        val order = listOf("Αττική", "Εύβοια", "Αθήνα & Πειραιάς", "Λοιπή Ελλάδα")
        val present = radio.map { it.area }.distinct()
        return (order + present).distinct().filter { it in present }
    }
    private fun radioCategories(radio: List<RadioStation>): List<String> {
        val order = listOf("Εκκλησιαστικά", "Ειδήσεις", "Ελληνικά", "Ποπ", "Ροκ",
            "Dance & Electronic", "Παραδοσιακά", "Κλασική & Jazz", "Retro", "Άλλα")
        val present = radio.map { it.category }.distinct()
        return (order + present).distinct().filter { it in present }
    }

    private fun rootItem() = MediaItem.Builder().setMediaId(ROOT)
        .setMediaMetadata(MediaMetadata.Builder().setTitle("TV2 — Τηλεόραση & Ραδιόφωνο")
            .setIsBrowsable(true).setIsPlayable(false).build()).build()

    private fun browseItem(id: String, title: String) = MediaItem.Builder().setMediaId(id)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true)
            .setIsPlayable(false).build()).build()

    private fun channelItem(ch: Channel) = AaItems.channel(ch, Api.base)
    /**
     * Prefs is read on every call, so a change to radioHq applies to items built afterwards.
     */
    private fun radioItem(r: RadioStation) = AaItems.radio(r, Api.radioBase(), Prefs(this).radioHq)

    // ---------------- callback ----------------

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        // The root is built locally with no catalog load, so it answers at once.
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(rootItem(), params))

        // page and pageSize are not applied, and each folder returns its complete list.
        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo,
            parentId: String, page: Int, pageSize: Int, params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // This future is completed on the worker thread once the list is built, while the
            // caller gets it back at once.
            val out = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            worker.execute {
                val channels = loadChannels()
                val radio = loadRadio()
                val items: ImmutableList<MediaItem> = when {
                    parentId == ROOT -> ImmutableList.of(
                        browseItem(TV, "Τηλεόραση"),
                        browseItem(RADIO, "Ραδιόφωνο — HQ 320")
                    )
                    parentId == TV -> ImmutableList.Builder<MediaItem>().apply {
                        add(browseItem(TV_ALL, "Όλα τα κανάλια"))
                        tvCategories(channels).forEach { add(browseItem(TV_CAT + it, it)) }
                    }.build()
                    parentId == TV_ALL -> ImmutableList.copyOf(channels.filter { AaItems.aaPlayable(it) }
                        .map { channelItem(it) })
                    // The category is the id suffix after TV_CAT, which matches how the TV folder
                    // built the child ids.
                    parentId.startsWith(TV_CAT) -> {
                        val cat = parentId.removePrefix(TV_CAT)
                        ImmutableList.copyOf(channels.filter { AaItems.aaPlayable(it) && it.category == cat }
                            .map { channelItem(it) })
                    }
                    // Area folders and category folders sit side by side under RADIO, with areas
                    // first.
                    parentId == RADIO -> ImmutableList.Builder<MediaItem>().apply {
                        add(browseItem(RADIO_ALL, "Όλοι οι σταθμοί"))
                        radioAreas(radio).forEach { add(browseItem(RADIO_AREA + it, it)) }
                        radioCategories(radio).forEach { add(browseItem(RADIO_CAT + it, it)) }
                    }.build()
                    // Stations keep the area, frequency and name order set by loadRadio, and every
                    // radio list below is filtered from that order.
                    parentId == RADIO_ALL -> ImmutableList.copyOf(radio.map { radioItem(it) })
                    parentId.startsWith(RADIO_AREA) -> {
                        val area = parentId.removePrefix(RADIO_AREA)
                        ImmutableList.copyOf(radio.filter { it.area == area }.map { radioItem(it) })
                    }
                    parentId.startsWith(RADIO_CAT) -> {
                        val cat = parentId.removePrefix(RADIO_CAT)
                        ImmutableList.copyOf(radio.filter { it.category == cat }.map { radioItem(it) })
                    }
                    else -> ImmutableList.of()
                }
                out.set(LibraryResult.ofItemList(items, params))
            }
            return out
        }

        override fun onGetItem(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Answered without touching the worker, like onGetLibraryRoot.
            if (mediaId == ROOT) return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), null))
            val out = SettableFuture.create<LibraryResult<MediaItem>>()
            worker.execute {
                val channels = loadChannels()
                val radio = loadRadio()
                val item = when {
                    // TV_ALL and RADIO_ALL reuse the parent titles here rather than the titles
                    // shown while browsing.
                    mediaId == TV || mediaId == TV_ALL -> browseItem(mediaId, "Τηλεόραση")
                    mediaId.startsWith(TV_CAT) -> browseItem(mediaId, mediaId.removePrefix(TV_CAT))
                    mediaId == RADIO || mediaId == RADIO_ALL -> browseItem(mediaId, "Ραδιόφωνο")
                    mediaId.startsWith(RADIO_AREA) -> browseItem(mediaId, mediaId.removePrefix(RADIO_AREA))
                    mediaId.startsWith(RADIO_CAT) -> browseItem(mediaId, mediaId.removePrefix(RADIO_CAT))
                    // Station ids carry a "radio:" prefix. This branch must stay after RADIO_ALL,
                    // RADIO_AREA and RADIO_CAT, which share that prefix. Any id left over is
                    // looked up as a bare channel id.
                    mediaId.startsWith("radio:") -> radio
                        .firstOrNull { it.id == mediaId.removePrefix("radio:") }?.let { radioItem(it) }
                    else -> channels.firstOrNull { it.id == mediaId }?.let { channelItem(it) }
                }
                // An id that matches no channel or station gives RESULT_ERROR_BAD_VALUE.
                out.set(if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            }
            return out
        }

        /** Controllers hand back items with only a mediaId; resolve them to
         *  playable items from the catalog. */
        override fun onAddMediaItems(
            session: MediaSession, controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> {
            val out = SettableFuture.create<MutableList<MediaItem>>()
            worker.execute {
                val channels = loadChannels()
                val radio = loadRadio()
                // Items that already have a localConfiguration pass through untouched. An id that
                // matches nothing is returned as the original item, still without a URI.
                val resolved = mediaItems.map { item ->
                    if (item.localConfiguration != null) item
                    else when {
                        item.mediaId.startsWith("radio:") -> radio
                            .firstOrNull { it.id == item.mediaId.removePrefix("radio:") }
                            ?.let { radioItem(it) } ?: item
                        else -> channels.firstOrNull { it.id == item.mediaId }
                            ?.let { channelItem(it) } ?: item
                    }
                }.toMutableList()
                out.set(resolved)
            }
            return out
        }
    }

    /**
     * Folder ids are built by adding a category or area name to a prefix. Channel ids are used
     * bare, and station ids are "radio:" followed by the station id.
     */
    companion object {
        private const val ROOT = "root"
        private const val TV = "tv"
        private const val TV_ALL = "tv:all"
        private const val TV_CAT = "tv:cat:"
        private const val RADIO = "radio"
        private const val RADIO_ALL = "radio:all"
        private const val RADIO_AREA = "radio:area:"
        private const val RADIO_CAT = "radio:cat:"
    }
}
