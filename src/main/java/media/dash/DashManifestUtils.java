/*
 * Static helpers that read a parsed DASH manifest: one finds the first CENC key id in a period's
 * DRM data, and the other locates the thumbnail tile for a playback position. Thumbnail lookup
 * walks periods in order and keeps those whose time window may contain the position. In each image
 * adaptation set it picks a representation by bitrate, maps the position to a segment, and maps
 * that to a tile inside the segment's image grid. Most failures are logged and yield null.
 */
package media.dash;

import app.playback.ThumbnailInfo;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;

import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.BaseUrl;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.dash.manifest.Representation;

import androidx.media3.exoplayer.dash.BaseUrlExclusionList;
import androidx.media3.exoplayer.dash.DashSegmentIndex;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

abstract class DashManifestUtils {
    /**
     * Returns the first key id, as an uppercase UUID string, that parses from cenc scheme data of
     * any representation in the period, scanning adaptation sets and representations in manifest
     * order; null when the period index is out of range or nothing parses.
     */
    static String extractFirstDefaultKid(DashManifest manifest, int periodIndex) {
        Period period;
        try {
            period = manifest.getPeriod(periodIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.e("DashManifestUtils", "extractFirstDefaultKID: unable to get period with index " + periodIndex + " from manifest", e);
            return null;
        }

        Iterator adaptationSets = period.adaptationSets.iterator();

        while(adaptationSets.hasNext()) {
            Iterator representations = ((AdaptationSet)adaptationSets.next()).representations.iterator();

            while(representations.hasNext()) {
                DrmInitData drmData = ((Representation)representations.next()).format.drmInitData;
                if (drmData != null) {
                    for(int i = 0; i < drmData.schemeDataCount; ++i) {
                        // schemeType belongs to the whole DrmInitData, so a non-cenc DrmInitData skips all
                        // of its entries.
                        if ("cenc".equals(drmData.schemeType)) {
                            DrmInitData.SchemeData schemeData = drmData.get(i);
                            try {
                                return parseKeyId(schemeData.data).toString().toUpperCase();
                            } catch (IllegalArgumentException e) {
                                // A failed parse is logged and the scan moves on to the next
                                // scheme data entry instead of giving up.
                                Log.e("DashManifestUtils", "extractFirstDefaultKID: error extracting first keyId from PSSH data", e);
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads the first key id of a PSSH box and throws IllegalArgumentException when the key id
     * count is zero.
     */
    static UUID parseKeyId(byte[] psshData) {
        ParsableByteArray reader = new ParsableByteArray(psshData);
        // skip the box header and system id up to the key id count
        reader.skipBytes(28);
        if (reader.readInt() != 0) {
            // ParsableByteArray reads big-endian, so the 16 id bytes become the high and low
            // halves of the UUID in order; any further key ids are ignored.
            long mostSignificantBits = reader.readLong();
            long leastSignificantBits = reader.readLong();
            return new UUID(mostSignificantBits, leastSignificantBits);
        } else {
            throw new IllegalArgumentException("Data doesn't contain any keyIds");
        }
    }

    /**
     * positionMs must be on the same clock as getPeriodStartTime, which adds
     * availabilityStartTimeMs. Returns the first thumbnail found across periods and image
     * adaptation sets, or null.
     */
    static ThumbnailInfo extractThumbnail(DashManifest manifest, long positionMs, long bitrateEstimate) {
        Log.d("DashManifestUtils", "extractThumbnailsFromDynamicManifest: positionMs|bitrateEstimate " + positionMs + " |" + bitrateEstimate);

        for(int periodIndex = 0; periodIndex < manifest.getPeriodCount(); ++periodIndex) {
            Period period = manifest.getPeriod(periodIndex);
            long periodStartMs = getPeriodStartTime(manifest, period);
            long periodDurationMs = getPeriodDuration(manifest, period, periodIndex);
            // A period whose duration is unset counts as containing every position from its start
            // onwards and before it.
            if (!isOutsidePeriod(positionMs, periodStartMs, periodDurationMs)) {
                for(int setIndex = 0; setIndex < period.adaptationSets.size(); ++setIndex) {
                    AdaptationSet adaptationSet = (AdaptationSet)period.adaptationSets.get(setIndex);
                    // image (thumbnail) adaptation sets only
                    if (C.TRACK_TYPE_IMAGE == adaptationSet.type) {
                        Representation representation = selectRepresentation(adaptationSet.representations, bitrateEstimate);
                        if (representation == null) {
                            Log.w("DashManifestUtils", "thumbnail: no representation for image adaptation set");
                        } else {
                            DashSegmentIndex index = representation.getIndex();
                            if (index == null) {
                                Log.w("DashManifestUtils", "thumbnail: no dash index for representation");
                            } else {
                                ThumbnailInfo thumbnail = createThumbnail(representation, index, positionMs, periodStartMs, periodDurationMs);
                                if (thumbnail != null) {
                                    return thumbnail;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Duration is the gap to the next period's start, or for the last period the manifest duration
     * minus its start. Example: periods starting at 0 and 60000 with durationMs 90000 give 60000
     * and 30000; an unset manifest duration makes the last one C.TIME_UNSET.
     */
    static long getPeriodDuration(DashManifest manifest, Period period, int periodIndex) {
        long endMs;
        long startMs;
        if (periodIndex == manifest.getPeriodCount() - 1) {
            endMs = manifest.durationMs;
            startMs = C.TIME_UNSET;
            if (endMs == C.TIME_UNSET) {
                return startMs;
            }

            startMs = period.startMs;
        } else {
            endMs = manifest.getPeriod(periodIndex + 1).startMs;
            startMs = period.startMs;
        }

        return endMs - startMs;
    }

    /**
     * An unset availability start counts as 0, so without one the result is just the period's own
     * start.
     */
    static long getPeriodStartTime(DashManifest manifest, Period period) {
        long availabilityStartMs = manifest.availabilityStartTimeMs;
        if (availabilityStartMs == C.TIME_UNSET) {
            availabilityStartMs = 0L;
        }

        return period.startMs + availabilityStartMs;
    }

    static ThumbnailInfo createThumbnail(Representation representation, DashSegmentIndex index, long positionMs, long periodStartMs, long periodDurationMs) {
        // A new BaseUrlExclusionList per call carries no exclusions over from earlier calls.
        String baseUrl = ((BaseUrl)Util.castNonNull((new BaseUrlExclusionList()).selectBaseUrl(representation.baseUrls))).url;
        Format format = representation.format;
        int width = format.width;
        int height = format.height;
        int rows = format.tileCountVertical;
        int columns = format.tileCountHorizontal;
        // Position relative to the period start, in microseconds, because the segment index works
        // in period-relative microseconds.
        long positionUs = (positionMs - periodStartMs) * 1000L;
        // An unset duration (the last period of a live manifest) stays unset.
        long periodDurationUs = Util.msToUs(periodDurationMs);
        long firstSegment = index.getFirstSegmentNum();
        long segmentNum = index.getSegmentNum(positionUs, periodDurationUs);
        long segmentCount = index.getSegmentCount(periodDurationUs);
        // The upper bound firstSegment + segmentCount is inclusive; a live index has none.
        if (segmentNum >= firstSegment && (segmentCount == DashSegmentIndex.INDEX_UNBOUNDED || segmentNum <= firstSegment + segmentCount)) {
            RangedUri segmentUri = index.getSegmentUrl(segmentNum);
            if (segmentUri != null) {
                long offsetUs = positionUs - index.getTimeUs(segmentNum);
                String url = segmentUri.resolveUriString(baseUrl);
                // each segment image is a grid of tiles sharing the segment's duration
                long tileIndex = (long)Math.floor(offsetUs / ((double)index.getDurationUs(segmentNum, C.TIME_UNSET) / (columns * rows)));
                long columnCount = columns;
                int row = (int)(tileIndex / columnCount);
                int column = (int)(tileIndex % columnCount);
                int tileWidth = width / columns;
                int tileHeight = height / rows;
                ThumbnailInfo thumbnail = new ThumbnailInfo(url, tileWidth, tileHeight, column * tileWidth, row * tileHeight);
                Log.d("DashManifestUtils", "thumbnail: " + thumbnail);
                return thumbnail;
            } else {
                Log.w("DashManifestUtils", "thumbnail: segmentRangedUri not set for segmentNumber" + segmentNum);
                return null;
            }
        } else {
            Log.w("DashManifestUtils", "thumbnail: segmentNumber number out of period range: " + firstSegment + "|" + segmentNum + "|" + (segmentCount + firstSegment));
            return null;
        }
    }

    /**
     * Example: start 10000 and duration 5000 put positions 10000 to 14999 inside; 15000 and 9999
     * are outside.
     */
    static boolean isOutsidePeriod(long positionMs, long periodStartMs, long periodDurationMs) {
        return periodDurationMs != C.TIME_UNSET && (periodStartMs > positionMs || positionMs - periodStartMs >= periodDurationMs);
    }

    /**
     * Starts from the first entry and moves to any later one whose bitrate is at most the estimate
     * and at least the current choice, so ties go to the later entry. Example: bitrates 100, 300,
     * 800, 250 with estimate 500 select 300; an empty list gives null.
     */
    static Representation selectRepresentation(List representations, long bitrate) {
        Log.d("DashManifestUtils", "selectRepresentation: bitrate: " + bitrate);
        if (representations.size() == 0) {
            return null;
        } else {
            Representation selected = (Representation)representations.get(0);

            for(int i = 1; i < representations.size(); ++i) {
                Representation candidate = (Representation)representations.get(i);
                int candidateBitrate = candidate.format.bitrate;
                if ((long)candidateBitrate <= bitrate && candidateBitrate >= selected.format.bitrate) {
                    selected = candidate;
                }
            }

            return selected;
        }
    }
}
