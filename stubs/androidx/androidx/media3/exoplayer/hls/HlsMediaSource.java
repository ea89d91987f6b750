/*
 * Stand-in for media3-exoplayer-hls, which no registry reachable here serves. The player's
 * DefaultMediaSourceFactory loads HlsMediaSource.Factory by name for HLS items (the channels'
 * MimeTypes.APPLICATION_M3U8). This stand-in decodes no video: it asks for the playlist through
 * the player's data source (so its address, headers and errors are the real ones), then offers a
 * live window with no tracks. A failed request is the player's error, as with real HLS.
 */
package androidx.media3.exoplayer.hls;

import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;

public final class HlsMediaSource extends BaseMediaSource {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private volatile IOException error;
    private Thread loader;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(TransferListener transferListener) {
        Handler playback = new Handler(Looper.myLooper());
        loader = new Thread(() -> {
            DataSource source = dataSourceFactory.createDataSource();
            try {
                source.open(new DataSpec(mediaItem.localConfiguration.uri));
                DataSourceUtil.readToEnd(source);
                playback.post(() -> refreshSourceInfo(new SinglePeriodTimeline(
                        C.TIME_UNSET, false, true, false, null, mediaItem)));
            } catch (IOException e) {
                error = e;
            } finally {
                DataSourceUtil.closeQuietly(source);
            }
        });
        loader.start();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) throw error;
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new EmptyPeriod();
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {}

    @Override
    protected void releaseSourceInternal() {
        if (loader != null) loader.interrupt();
    }

    /** A period with no tracks: nothing to load, buffered to its end. */
    private static final class EmptyPeriod implements MediaPeriod {
        @Override public void prepare(Callback callback, long positionUs) { callback.onPrepared(this); }
        @Override public void maybeThrowPrepareError() {}
        @Override public TrackGroupArray getTrackGroups() { return TrackGroupArray.EMPTY; }
        @Override public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
                SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
            return positionUs;
        }
        @Override public void discardBuffer(long positionUs, boolean toKeyframe) {}
        @Override public long readDiscontinuity() { return C.TIME_UNSET; }
        @Override public long seekToUs(long positionUs) { return positionUs; }
        @Override public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
            return positionUs;
        }
        @Override public long getBufferedPositionUs() { return C.TIME_END_OF_SOURCE; }
        @Override public long getNextLoadPositionUs() { return C.TIME_END_OF_SOURCE; }
        @Override public boolean continueLoading(LoadingInfo loadingInfo) { return false; }
        @Override public boolean isLoading() { return false; }
        @Override public void reevaluateBuffer(long positionUs) {}
    }
}
