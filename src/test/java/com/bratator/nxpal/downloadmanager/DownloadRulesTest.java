package com.bratator.nxpal.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules downloads rest on: the status names JS sees and the stream keys a DASH download keeps. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    private static final String TEMPLATE =
            "<SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/i.mp4\""
                    + " media=\"$RepresentationID$/$Number$.m4s\"/>";

    private static final String MPD = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\""
            + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period id=\"0\">"
            + "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">" + TEMPLATE
            + "<Representation id=\"a1\" codecs=\"mp4a.40.2\" bandwidth=\"64000\" audioSamplingRate=\"48000\"/>"
            + "<Representation id=\"a2\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"/>"
            + "</AdaptationSet><AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">" + TEMPLATE
            + "<Representation id=\"v1\" codecs=\"avc1.42c01e\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "<Representation id=\"v2\" codecs=\"avc1.4d401f\" bandwidth=\"1500000\" width=\"1280\" height=\"720\"/>"
            + "<Representation id=\"v3\" codecs=\"avc1.4d401f\" bandwidth=\"2000000\" width=\"1280\" height=\"720\"/>"
            + "</AdaptationSet><AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"de\">"
            + "<Representation id=\"t1\" bandwidth=\"256\"><BaseURL>t1.vtt</BaseURL></Representation>"
            + "</AdaptationSet></Period></MPD>";

    @Test
    public void statusNames() {
        assertEquals("Downloaded", DownloadManagerUtils.getStatusName(Download.STATE_COMPLETED));
        assertEquals("InProgress", DownloadManagerUtils.getStatusName(Download.STATE_STOPPED));
        assertEquals("InProgress", DownloadManagerUtils.getStatusName(Download.STATE_DOWNLOADING));
        assertEquals("InProgress", DownloadManagerUtils.getStatusName(Download.STATE_RESTARTING));
        assertEquals("Failed", DownloadManagerUtils.getStatusName(Download.STATE_FAILED));
        assertEquals("Removing", DownloadManagerUtils.getStatusName(Download.STATE_REMOVING));
        assertEquals("Registered", DownloadManagerUtils.getStatusName(Download.STATE_QUEUED));
    }

    /** Every non-video stream, then only the widest video (the first of equal widths). */
    @Test
    public void streamKeysKeepOneVideo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File mpd = new File(context.getCacheDir(), "keys.mpd");
        Files.write(mpd.toPath(), MPD.getBytes(StandardCharsets.UTF_8));
        DownloadHelper helper = DownloadHelper.forMediaItem(context, MediaItem.fromUri(Uri.fromFile(mpd)),
                new DefaultRenderersFactory(context), new DefaultDataSourceFactory(context));
        final DownloadHelper[] prepared = new DownloadHelper[1];
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper h, boolean tracksInfoAvailable) {
                prepared[0] = h;
            }

            @Override
            public void onPrepareError(DownloadHelper h, IOException e) {
                throw new AssertionError(e);
            }
        });
        for (int i = 0; i < 500 && prepared[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull(prepared[0]);

        List keys = DownloadManagerUtils.getStreamKeys(helper);
        assertEquals(Arrays.asList(new StreamKey(0, 0, 0), new StreamKey(0, 0, 1), new StreamKey(0, 2, 0),
                new StreamKey(0, 1, 1)), keys);
        helper.release();
    }
}
