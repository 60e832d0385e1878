/*
 * Wraps a media3 Player and reports extra state that the wrapped player does not know about.
 * setMetadata() and setTrickPlayLimits() store values that the getters return, then notify every
 * registered listener directly. Listeners are kept in a local list as well as handed to the
 * wrapped player, because only the local list reaches the metadata and command notifications. The
 * commands filter applies equally to getAvailableCommands() and isCommandAvailable().
 */
package engine;

import android.net.Uri;

import androidx.media3.common.FlagSet;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import media.dash.NitroxExoPlayer;

import player.MetadataInfo;
import player.TrickPlayLimits;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player that the media session and the notification drive: the ExoPlayer, with the content's
 * metadata as its MediaMetadata and without the commands that the trick-play limits forbid. Play
 * and pause go through the NitroxExoPlayer, so it keeps its own play rate.
 */
public class PlaybackEngine extends ForwardingPlayer {

    private final NitroxExoPlayer videoPlayer;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a notification loop is
     * iterating.
     */
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaMetadata metadata;
    private TrickPlayLimits limits;

    public PlaybackEngine(NitroxExoPlayer videoPlayer, Player player) {
        super(player);
        this.videoPlayer = videoPlayer;
    }

    public void setMetadata(MetadataInfo info) {
        metadata = new MediaMetadata.Builder()
                .setTitle(info.title)
                .setSubtitle(info.subtitle)
                .setArtworkUri(info.artworkUrl == null ? null : Uri.parse(info.artworkUrl))
                .build();
        // Each listener gets the specific callback first, then onEvents holding just that one
        // event flag.
        for (Player.Listener listener : listeners) {
            listener.onMediaMetadataChanged(metadata);
            listener.onEvents(this, events(Player.EVENT_MEDIA_METADATA_CHANGED));
        }
    }

    public void setTrickPlayLimits(TrickPlayLimits limits) {
        this.limits = limits;
        // Commands are read after the limits are stored, so listeners receive the already filtered
        // set.
        Player.Commands commands = getAvailableCommands();
        for (Player.Listener listener : listeners) {
            listener.onAvailableCommandsChanged(commands);
            listener.onEvents(this, events(Player.EVENT_AVAILABLE_COMMANDS_CHANGED));
        }
    }

    private static Player.Events events(int event) {
        return new Player.Events(new FlagSet.Builder().add(event).build());
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        return metadata != null ? metadata : super.getMediaMetadata();
    }

    @Override
    public Player.Commands getAvailableCommands() {
        Player.Commands commands = super.getAvailableCommands();
        // With no limits set, the wrapped player's commands pass through unchanged.
        if (limits == null) {
            return commands;
        }
        // Each removeIf drops a command when its limit is false. For example, allowPause false
        // removes COMMAND_PLAY_PAUSE, so a session controller cannot pause, while the seek
        // commands stay as long as their own limits allow them.
        return commands.buildUpon()
                .removeIf(Player.COMMAND_PLAY_PAUSE, !limits.allowPause)
                .removeIf(Player.COMMAND_SEEK_BACK, !limits.allowSkipBackward)
                .removeIf(Player.COMMAND_SEEK_FORWARD, !limits.allowSkipForward)
                .build();
    }

    @Override
    public boolean isCommandAvailable(int command) {
        // Overridden so single-command checks follow the same filter instead of the wrapped
        // player's own list.
        return getAvailableCommands().contains(command);
    }

    @Override
    public void play() {
        videoPlayer.setPlaybackSpeed(1f);
    }

    @Override
    public void pause() {
        // The wrapped player's pause() is never called; speed 0 holds playback instead.
        videoPlayer.setPlaybackSpeed(0f);
    }

    @Override
    public void addListener(Player.Listener listener) {
        super.addListener(listener);
        listeners.add(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        super.removeListener(listener);
        listeners.remove(listener);
    }
}
