/*
 * Fans out media source callbacks: the source gets this one listener, and each of its six load and
 * format callbacks is forwarded to every listener added through add, in the order they were added.
 * The copy-on-write list lets add or clear run while a callback loop is iterating; a loop sees the
 * list as it was when it began. Duplicates are kept, so a listener added twice hears each event
 * twice.
 */
package media.dash;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media source's event listener: passes each callback on to every listener added.
 */
class ListenerRegistry implements MediaSourceEventListener {
    /**
     * Each write copies the backing array, while iteration takes no lock and never throws
     * ConcurrentModificationException.
     */
    private final List<MediaSourceEventListener> listeners = new CopyOnWriteArrayList<>();

    void add(MediaSourceEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Drops every listener; later callbacks reach none until add is called again.
     */
    void clear() {
        listeners.clear();
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount) {
        // An exception thrown by one listener ends the loop, so listeners after it miss that
        // event.
        for (MediaSourceEventListener listener : listeners) listener.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, retryCount);
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        for (MediaSourceEventListener listener : listeners) listener.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        for (MediaSourceEventListener listener : listeners) listener.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        for (MediaSourceEventListener listener : listeners) listener.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        for (MediaSourceEventListener listener : listeners) listener.onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData);
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        for (MediaSourceEventListener listener : listeners) listener.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
    }
}
