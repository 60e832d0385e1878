/*
 * Parses a small live DASH manifest with a tiled thumbnail track and checks which tile
 * extractThumbnail picks for a given position.
 */
package media.dash;

import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashManifestUtilsTest {

    /** A live manifest gives its last period no duration: the thumbnail still follows the position. */
    @Test
    public void liveThumbnailIsTheTileAtThePosition() throws Exception {
        // The tiles are 2 columns by 1 row of a 64x18 image, so each tile is 32x18; each image
        // covers 2 s at timescale 1, numbered from 1.
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" availabilityStartTime=\"1970-01-01T00:00:00Z\">"
                + "<Period id=\"0\" start=\"PT0S\"><AdaptationSet contentType=\"image\" mimeType=\"image/jpeg\">"
                + "<EssentialProperty schemeIdUri=\"http://dashif.org/thumbnail_tile\" value=\"2x1\"/>"
                + "<Representation id=\"4\" bandwidth=\"2000\" width=\"64\" height=\"18\">"
                + "<SegmentTemplate timescale=\"1\" duration=\"2\" media=\"thumbs-$Number$.jpg\" startNumber=\"1\"/>"
                + "</Representation></AdaptationSet></Period></MPD>";
        DashManifest manifest = new DashManifestParser().parse(Uri.parse("http://cdn/live.mpd"),
                new ByteArrayInputStream(mpd.getBytes(StandardCharsets.UTF_8)));

        // 5 s: the third 2 s image, its second tile.
        assertEquals(map("url", "http://cdn/thumbs-3.jpg", "width", 32.0, "height", 18.0, "x", 32.0, "y", 0.0),
                DashManifestUtils.extractThumbnail(manifest, 5_000, 0).getMap().toHashMap());
    }
}
