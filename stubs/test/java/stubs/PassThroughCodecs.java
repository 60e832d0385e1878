// Stand-in for the device's media decoders: registers decoders through Robolectric's ShadowMediaCodec and
// ShadowMediaCodecList for the formats of the test media (H.264 video, AAC and MP3 audio), so that
// ExoPlayer's renderers find a decoder. Video samples pass through unchanged; an audio sample comes out
// as one frame's worth of 16-bit PCM silence, so that the audio clock advances as the stream's does.
package stubs;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public final class PassThroughCodecs {

    private PassThroughCodecs() {}

    /** Registers the decoders; call in each test's setup (Robolectric resets the codec lists between tests). */
    public static void register() {
        CodecProfileLevel[] avc = {
            level(CodecProfileLevel.AVCProfileBaseline), level(CodecProfileLevel.AVCProfileConstrainedBaseline),
            level(CodecProfileLevel.AVCProfileMain), level(CodecProfileLevel.AVCProfileHigh)};
        add(MediaFormat.MIMETYPE_VIDEO_AVC, avc, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        add(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[0], new ShadowMediaCodec.CodecConfig(16 * 1024, 32 * 1024, new Silence(true)));
        add(MediaFormat.MIMETYPE_AUDIO_MPEG, new CodecProfileLevel[0], new ShadowMediaCodec.CodecConfig(16 * 1024, 32 * 1024, new Silence(false)));
    }

    private static CodecProfileLevel level(int profile) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        level.level = CodecProfileLevel.AVCLevel52;
        return level;
    }

    private static void add(String mimeType, CodecProfileLevel[] levels, ShadowMediaCodec.CodecConfig config) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels);
        if (mimeType.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        String name = "standin.decoder." + mimeType.replace('/', '.');
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false).setIsSoftwareOnly(true)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, config);
    }

    /** Turns each compressed audio frame into the PCM silence of its length. */
    private static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        private final boolean aac;
        private volatile int channels = 2;

        Silence(boolean aac) {
            this.aac = aac;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) return;
            // AAC frames hold 1024 samples; MP3 frames 1152 (MPEG-1) or 576 (MPEG-2 and 2.5, header bit 19 clear).
            int samples = aac ? 1024 : in.remaining() > 1 && (in.get(in.position() + 1) & 0x08) != 0 ? 1152 : 576;
            in.position(in.limit());
            out.put(new byte[samples * channels * 2]);
        }
    }
}
