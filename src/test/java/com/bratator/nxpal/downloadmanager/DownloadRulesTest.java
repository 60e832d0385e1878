/*
 * Checks two helpers of DownloadManagerUtils without any bridge. getStatusName maps each media3
 * download state to the status string that JS compares against. getStreamKeys picks the streams to
 * download from a prepared DownloadHelper. For the stream keys, a two-second static MPD with three
 * video and two audio representations is written to the cache directory, prepared on the main
 * looper, and the collected keys are compared as a whole.
 */
package com.bratator.nxpal.downloadmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.StreamKey;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules downloads rest on: the status names JS sees and the stream keys a DASH download keeps. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * %s fills contentType and %1$s reuses it for the mime type, so "video" gives video/mp4. Each
     * set uses one-second numbered segments.
     */
    private static final String SET = "<AdaptationSet contentType=\"%s\" mimeType=\"%1$s/mp4\">"
            + "<SegmentTemplate duration=\"1\" media=\"$Number$.m4s\"/>";
    /**
     * Fills id, codecs and width; the width is the only thing that differs between the video
     * representations.
     */
    private static final String REP = "<Representation id=\"%s\" codecs=\"%s\" bandwidth=\"1\" width=\"%s\"/>";

    @Test
    public void statusNames() {
        // STOPPED, DOWNLOADING and RESTARTING all report InProgress, and QUEUED reports
        // Registered.
        int[] states = {Download.STATE_COMPLETED, Download.STATE_STOPPED, Download.STATE_DOWNLOADING,
                Download.STATE_RESTARTING, Download.STATE_FAILED, Download.STATE_REMOVING, Download.STATE_QUEUED};
        assertEquals(List.of("Downloaded", "InProgress", "InProgress", "InProgress", "Failed", "Removing", "Registered"),
                Arrays.stream(states).mapToObj(DownloadManagerUtils::getStatusName).collect(Collectors.toList()));
    }

    /** Every non-video stream, then only the widest video (the first of equal widths). */
    @Test
    public void streamKeysKeepOneVideo() throws Exception {
        String video = "avc1.42c01e";
        // Group 0 holds the video widths 640, 1280 and 1280; group 1 holds audio a1 and a2.
        String mpd = "<MPD type=\"static\" mediaPresentationDuration=\"PT2S\"><Period>" + String.format(SET, "video")
                + String.format(REP, "v1", video, 640) + String.format(REP, "v2", video, 1280)
                + String.format(REP, "v3", video, 1280) + "</AdaptationSet>" + String.format(SET, "audio")
                + String.format(REP, "a1", "mp4a.40.2", 0) + String.format(REP, "a2", "mp4a.40.2", 0)
                + "</AdaptationSet></Period></MPD>";
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "keys.mpd");
        Files.writeString(file.toPath(), mpd);
        DownloadHelper helper = DownloadHelper.forMediaItem(context, MediaItem.fromUri(Uri.fromFile(file)),
                new DefaultRenderersFactory(context), new DefaultDataSourceFactory(context));
        List<Object> keys = new ArrayList<>();
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper h, boolean tracksInfoAvailable) {
                // Keys are collected inside the callback because prepare finishes asynchronously
                // on the looper.
                keys.addAll(DownloadManagerUtils.getStreamKeys(h));
            }

            @Override
            public void onPrepareError(DownloadHelper h, IOException e) {
                throw new AssertionError(e);
            }
        });
        // Runs the looper until onPrepared has added keys; an error fails the test through the
        // AssertionError instead.
        JsSide.idleUntil(() -> !keys.isEmpty());
        // StreamKey(period, group, stream): both audio streams come first, then only video stream
        // 1 (v2), the first of the two 1280-wide ones, while 640-wide v1 and v3 are left out.
        assertEquals(List.of(new StreamKey(0, 1, 0), new StreamKey(0, 1, 1), new StreamKey(0, 0, 1)), keys);
        helper.release();
    }
}
