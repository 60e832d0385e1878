/*
 * Keeps one player slot for each PlayerType, MAIN and AUDIO, and manages the player in each.
 * createPlayer builds a source from the options, gets a player from PlayerFactory with a
 * registered view, and stores it under a new stream id; destroyCurrentStream releases it. A
 * StopListener on each player hands a stop event to the TaskRunner executor, which destroys
 * whichever slot still carries that stream id. The MAIN slot also owns two PositionNotifier
 * threads that call notifyPosition without the manager lock, so that path reads the volatile
 * player field only once.
 */
package app.player;

import app.core.PlayerError;
import app.core.PlayerResult;
import app.core.TaskRunner;
import app.playback.ContentInfo;
import app.playback.PlaybackPosition;
import app.playback.PlayerFactory;
import app.playback.PlayerListener;
import app.playback.Provider;
import app.playback.ThumbnailInfo;
import app.playback.TrackInfo;
import app.playback.VideoPlayer;
import app.playback.VideoSource;

import android.graphics.Rect;
import android.util.Log;

import androidx.media3.common.C;

import com.bratator.react.video.NativePlayerView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class PlayerManager implements PlayerController
{
    /**
     * Set in the static block at the end of the class.
     */
    private static final String TAG;
    /**
     * Filled once in the constructor with MAIN and AUDIO, so any other key finds no slot,
     * including the null that PlayerType.fromValue returns for unknown text.
     */
    private final HashMap players = new HashMap();
    /**
     * Maps a view id to its registered view. createPlayer and swapPlayerViews look views up here,
     * and none of the methods that touch this map take the manager lock.
     */
    private final HashMap views;
    /**
     * Counter behind stream ids. It is incremented before use, so the first created player gets id
     * 1 and a slot that never held a player reports 0.
     */
    private int lastStreamId;

    public PlayerManager()
    {
        lastStreamId = 0;
        views = new HashMap();

        PlayerSlot mainSlot = new PlayerSlot();
        players.put(PlayerType.MAIN, mainSlot);
        players.put(PlayerType.AUDIO, new PlayerSlot());

        // Initialize notifiers only for the main player
        mainSlot.notifiers = new PositionNotifier[NotifierSlot.MAX.getIndex()];
        // NotifierSlot.MAX is 2, so index 0 serves SSE and index 1 serves the media session. Each
        // notifier starts its own HandlerThread in its constructor. The AUDIO slot keeps a null
        // notifiers array.
        for (int i = 0; i < NotifierSlot.MAX.getIndex(); i++)
        {
            mainSlot.notifiers[i] = new PositionNotifier(PlayerType.MAIN, "PosNotif" + i, this);
        }
    }

    /**
     * Bridge that lets StopListener reach the private destroy method.
     */
    static void releaseStreamById(PlayerManager manager, long streamId)
    {
        manager.destroyStreamById(streamId);
    }
    /**
     * Destroys the first slot whose stream id matches. A stop event queued for a stream that was
     * already replaced finds no match, because createPlayer gave the slot a new id, so the newer
     * player is left alone. The long id is compared with the int slot field by widening.
     */
    private synchronized void destroyStreamById(long streamId)
    {
        Iterator iterator = players.keySet().iterator();

        while (iterator.hasNext())
        {
            PlayerType type = (PlayerType) iterator.next();
            PlayerSlot slot = (PlayerSlot) players.get(type);
            if (slot != null && slot.streamId == streamId)
            {
                if (slot.player != null)
                {
                    destroyCurrentStream(type);
                }
                break;
            }
        }
    }

    /**
     * Throws for an unknown or null type and for an empty slot, so callers handle both cases with
     * one catch.
     */
    private VideoPlayer requirePlayer(PlayerType type) throws PlayerNotFoundException
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "getPlayer: unsupported player type: " + type);
            throw new PlayerNotFoundException();
        }

        VideoPlayer player = slot.player;
        if (player == null)
        {
            throw new PlayerNotFoundException();
        }

        return player;
    }

    /**
     * Not synchronized. Returns true at the first slot whose player and state are both set and
     * whose state reports playing, and false once every slot has been checked without a match.
     */
    @Override
    public boolean isPlaying()
    {
        Iterator iterator = players.values().iterator();
        PlayerSlot slot;
        do
        {
            if (!iterator.hasNext())
            {
                return false;
            }

            slot = (PlayerSlot) iterator.next();
        }
        while (slot.player == null || slot.state == null || !slot.state.isPlaying());

        return true;
    }

    /**
     * When MAIN has no player, the rectangle is emptied rather than left holding earlier values.
     */
    @Override
    public void fillDisplayRect(Rect out)
    {
        try
        {
            requirePlayer(PlayerType.MAIN).getVideoRect(out);
        }
        catch (PlayerNotFoundException exception)
        {
            Log.e(TAG, "getDisplayRect: stream not found");
            out.setEmpty();
        }
    }

    /**
     * Returns null, with nothing changed, for an unknown type, an occupied slot or a missing view.
     * An AUDIO player with an mp3 URL needs no view, and the possibly null view is passed on to
     * the factory. Example: the first successful call stores stream id 1, and the next one, after
     * the slot is freed, stores id 2.
     */
    public synchronized VideoPlayer createPlayer(PlayerType type, PlayerSettings.Options options)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "create: unsupported player type: " + type);
            return null;
        }

        if (slot.player != null)
        {
            Log.e(TAG, "create: stream already created for url: " + slot.player.getSourceUrl());
            return null;
        }

        NativePlayerView playerView = (NativePlayerView) views.get(options.viewId);
        if (!PlayerType.AUDIO.equals(type) || !PlayerFactory.isMp3Source(options.url))
        {
            if (playerView == null)
            {
                Log.e(TAG, "create: unsupported playerViewId: " + options.viewId);
                return null;
            }

            Log.d(TAG, "create playerView: " + options.viewId);
        }

        // Incremented only after all checks pass, so a rejected call consumes no id.
        ++lastStreamId;
        Log.d(TAG, "create: stream id: " + lastStreamId + " url: " + options.url);

        VideoSource content = buildContent(options);
        VideoPlayer player = PlayerFactory.getInstance().getPlayer(content, playerView, options);
        slot.streamId = lastStreamId;
        // The state is set before the volatile player field below, so a notifier thread that reads
        // the player first also sees its state.
        slot.state = new PlayerState(player);
        player.setSource(options.url, options.contentType);
        // The caller's listener is attached first and receives the stream id, URL and type of this
        // player.
        player.addListener(options.eventHandlerFactory.createListener(lastStreamId, options.url, type));
        slot.player = player;
        // The StopListener keeps this stream id, so a later stop releases only this stream.
        slot.eventListener = new StopListener(this, lastStreamId);
        player.addListener(slot.eventListener);

        return player;
    }

    /**
     * Builds the source from the URL and content type, then adds what the options carry. The
     * managedBy DRM parameter is upper-cased and matched to a Provider constant, so "abc" is
     * looked up as ABC; an unmatched name is logged and the provider stays unset. Each DRM
     * property becomes a string property, and youbora, metadata and trickPlayLimitations are
     * attached as objects only when non-null.
     */
    public VideoSource buildContent(PlayerSettings.Options options)
    {
        VideoSource content = new VideoSource(options.url, options.contentType);
        String managedBy = options.drmCustomParameters != null ? options.drmCustomParameters.get("managedBy") : null;
        if (managedBy != null)
        {
            try
            {
                content.provider = Provider.valueOf(managedBy.toUpperCase());
            }
            catch (IllegalArgumentException exception)
            {
                Log.w(TAG, "createContent: Unknown content manager: " + managedBy);
            }
        }

        if (options.drmProperties != null)
        {
            Iterator iterator = options.drmProperties.entrySet().iterator();

            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                content.setStringProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }

        if (options.youbora != null)
        {
            content.setObjectProperty("youbora", options.youbora);
        }

        if (options.playingContentMetadata != null)
        {
            content.setObjectProperty("metadata", options.playingContentMetadata);
        }

        if (options.trickPlayLimitations != null)
        {
            content.setObjectProperty("trickPlayLimitations", options.trickPlayLimitations);
        }

        return content;
    }
    /**
     * Stops the slot's SSE notifier even when no player is present. The stop listener is removed
     * before the player goes back to PlayerFactory, so it no longer reaches this manager. The
     * stream id stays in the slot, and getPlayerId still reports it afterwards.
     */
    synchronized void destroyCurrentStream(PlayerType type)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "create: unsupported player type: " + type);
        }
        else
        {
            unsubscribePositions(type);
            if (slot.player == null)
            {
                Log.e(TAG, "destroyCurrentStream: no current stream");
            }
            else
            {
                VideoPlayer player = slot.player;
                Log.d(TAG, "destroyCurrentStream: destroying stream " + slot.streamId + " for url: " + slot.player.getSourceUrl());
                if (slot.eventListener != null)
                {
                    player.removeListener(slot.eventListener);
                }

                PlayerFactory.getInstance().releasePlayer(player);
                slot.player = null;
                slot.state = null;
            }
        }
    }
    /**
     * Returns null both for an unknown type and for an empty slot.
     */
    public synchronized VideoPlayer getCurrentPlayer(PlayerType type)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "getCurrentPlayer: unsupported player type: " + type);
            return null;
        }

        return slot.player;
    }
    /**
     * Not synchronized. Gives -1 for an unknown type, 0 before the first player in that slot, and
     * otherwise the id of the last player created there, even after that player was destroyed.
     */
    public int getPlayerId(PlayerType type)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "getPlayerId: unsupported player type: " + type);
            return -1;
        }

        return slot.streamId;
    }
    /**
     * Returns null when no player exists for the type.
     */
    public synchronized ThumbnailInfo getThumbnail(String typeValue, long time)
    {
        Log.d(TAG, "getThumbnail " + typeValue + " :" + time);
        // typeValue is a player type value such as "main", not a stream id. Any other text gives
        // null.
        PlayerType playerType = PlayerType.fromValue(typeValue);

        try
        {
            VideoPlayer player = requirePlayer(playerType);
            return player.getThumbnail(time);
        }
        catch (PlayerNotFoundException exception)
        {
            Log.e(TAG, "getThumbnail stream not found");
            return null;
        }
    }
    /**
     * A fresh PlayerSettings does the loading on each call, with this manager passed in and its
     * lock held for the whole call.
     */
    public synchronized void loadContent(PlayerSettings.Options options, PlayerSettings.LoadCallback callback)
    {
        new PlayerSettings().load(this, options, callback);
    }
    /**
     * Called from a notifier thread without the manager lock. The player and its state are each
     * read once into a local.
     */
    void notifyPosition(PlayerType type, PlayerManager.PositionListener listener)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "notifyPosition: unsupported player type: " + type);
        }
        else
        {
            VideoPlayer player = slot.player;
            PlayerState state = slot.state;
            if (player == null || state == null)
            {
                return;
            }

            // A position is reported while playing, and also while not playing if audio is muted;
            // only a player that is neither playing nor muted is skipped.
            if (!state.isPlaying() && !player.isAudioMuted())
            {
                // Do not notify position before starting playback
                Log.d(TAG, "notifyPosition: do not notify position before starting playback");
                return;
            }

            PlaybackPosition position = player.getPlaybackPosition();

            // C.TIME_UNSET marks an unknown position. Such a tick reports nothing, and the next
            // tick tries again.
            if (position.position == C.TIME_UNSET)
            {
                Log.v(TAG, "time unset: id: " + slot.streamId + ", do not notify position");
            }
            else
            {
                long bufferedPosition = player.getBufferedPosition();
                Log.v(TAG, "notifyPosition: id: " + slot.streamId + ", position: " + position.position + ", bufferedPosition: " + bufferedPosition);

                listener.onPosition(slot.streamId, position, bufferedPosition);
            }
        }
    }
    /**
     * A second registration under the same id replaces the earlier view.
     */
    public void registerView(int id, NativePlayerView playerView)
    {
        Log.d(TAG, "register: player view id: " + id);
        views.put(id, playerView);
    }
    /**
     * Not synchronized. Asks every notifier of the slot to resume with its last interval and
     * listener; notifiers that were never started stay idle, and for AUDIO, which has none,
     * nothing happens.
     */
    public void restartPositionNotifiers(PlayerType type)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "restartPositionNotifiers: unsupported player type: " + type);
        }
        else if (slot.notifiers != null)
        {
            PositionNotifier[] notifiers = slot.notifiers;
            int count = notifiers.length;

            for (int index = 0; index < count; ++index)
            {
                PositionNotifier notifier = notifiers[index];
                notifier.restartLast();
            }
        }
    }
    /**
     * Picks the first audio track whose id, MIME type and language all equal the arguments. equals
     * is called on the track's own values, so those must be non-null. Returns false when no track
     * matches, and otherwise the player's own result.
     */
    public synchronized boolean setCurrentAudioTrack(PlayerType type, String id, String mimeType, String language) throws PlayerNotFoundException
    {
        Log.d(TAG, "setCurrentAudioTrack: id: " + id + ", type: " + mimeType + ", language: " + language);
        VideoPlayer player = requirePlayer(type);
        ContentInfo found = null;
        Iterator iterator = player.getAudioTracks().iterator();

        while (iterator.hasNext())
        {
            ContentInfo candidate = (ContentInfo) iterator.next();
            Log.d(TAG, "setCurrentAudioTrack: checking: " + candidate);
            if (candidate.getId().equals(id) && candidate.getType().equals(mimeType) && candidate.getLanguage().equals(language))
            {
                found = candidate;
                break;
            }
        }

        if (found == null)
        {
            Log.e(TAG, "setCurrentAudioTrack: no such track: id: " + id + ", type: " + mimeType + ", language: " + language);
            return false;
        }

        return player.setAudioTrack(found);
    }
    /**
     * Works like the audio variant but matches only id and language. The disable case returns
     * before the track list is read.
     */
    public synchronized boolean setCurrentSubtitleTrack(PlayerType type, String id, String language) throws PlayerNotFoundException
    {
        Log.d(TAG, "setCurrentSubtitleTrack: id: " + id + ", language: " + language);
        VideoPlayer player = requirePlayer(type);
        // id must not be null. "off" disables by passing null to setSubtitleTrack.
        boolean disable = id.equals("off");
        TrackInfo found = null;

        if (disable)
        {
            Log.d(TAG, "setCurrentSubtitleTrack: disabling subtitles");
            return player.setSubtitleTrack(null);
        }

        Iterator iterator = player.getSubtitleTracks().iterator();

        while (iterator.hasNext())
        {
            TrackInfo candidate = (TrackInfo) iterator.next();
            Log.d(TAG, "setCurrentSubtitleTrack: checking: " + candidate);
            if (candidate.getId().equals(id) && candidate.getLanguage().equals(language))
            {
                found = candidate;
                break;
            }
        }

        if (found == null)
        {
            Log.e(TAG, "setCurrentSubtitleTrack: no such track: id: " + id + ", language: " + language);
            return false;
        }

        return player.setSubtitleTrack(found);
    }
    /**
     * Returns the slot's current stream id on success, and the not-found error when the type text
     * is unknown or the slot is empty.
     */
    public synchronized PlayerResult setPlaybackBoundaries(String typeValue, long startTime, long endTime)
    {
        Log.d(TAG, "setPlaybackBoundaries: " + startTime + "|" + endTime);
        PlayerType playerType = PlayerType.fromValue(typeValue);

        try
        {
            VideoPlayer player = requirePlayer(playerType);
            player.setPlaybackBoundaries(startTime, endTime);
            int playerId = getPlayerId(playerType);
            return new PlayerResult(playerId);
        }
        catch (PlayerNotFoundException exception)
        {
            return new PlayerResult(PlayerError.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
        }
    }
    public void subscribePositions(PlayerType type, int intervalSeconds, PositionListener listener)
    {
        subscribePositionsForMode(type, intervalSeconds, listener, false);
    }
    /**
     * The media-session flag selects notifier index 1, otherwise index 0. The call restarts that
     * notifier with the new interval and listener, replacing the old ones. For AUDIO, whose slot
     * has no notifiers, nothing happens and nothing is logged.
     */
    public void subscribePositionsForMode(PlayerType type, int intervalSeconds, PositionListener listener, boolean fromMediaSession)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "subscribeForPlayerPositionNotification: unsupported player type: " + type);
        }
        else
        {
            int index = (fromMediaSession ? NotifierSlot.MEDIA_SESSION : NotifierSlot.SSE).getIndex();
            PositionNotifier[] notifiers = slot.notifiers;
            if (notifiers != null && notifiers.length > index)
            {
                Log.d(TAG, "subscribeForPlayerPositionNotification: index: " + index + " interval: " + intervalSeconds);
                notifiers[index].restartWith(intervalSeconds, listener);
            }
        }
    }
    /**
     * Equal ids, including two nulls, do nothing. A missing old view is only logged and is passed
     * on as null, while a missing player or a missing new view stops the swap.
     */
    public void swapPlayerViews(Integer oldId, Integer newId, PlayerType type)
    {
        if (!Objects.equals(oldId, newId))
        {
            Log.d(TAG, "swapPlayerViews: from " + oldId + " to " + newId);
            VideoPlayer player = getCurrentPlayer(type);
            NativePlayerView oldPlayerView = (NativePlayerView) views.get(oldId);
            NativePlayerView newPlayerView = (NativePlayerView) views.get(newId);
            if (player == null)
            {
                Log.e(TAG, "swapPlayerViews: failure swapping playerViews, player with type " + type + " does not exist!");
            }
            else
            {
                if (oldPlayerView == null)
                {
                    Log.d(TAG, "swapPlayerViews: oldPlayerView with id " + oldId + " does not exist, swapping to new playerView id " + newId);
                }

                if (newPlayerView == null)
                {
                    Log.e(TAG, "swapPlayerViews: failure swapping playerViews, newPlayerView with id " + newId + " does not exist!");
                }
                else
                {
                    player.swapPlayerViews(oldPlayerView, newPlayerView);
                }
            }
        }
    }
    NativePlayerView getView(Integer id)
    {
        return (NativePlayerView) views.get(id);
    }
    /**
     * Removing an id that was never registered leaves the map unchanged.
     */
    public void unregisterView(int id)
    {
        Log.e(TAG, "unregister: player view id: " + id);
        views.remove(id);
    }
    public void unsubscribePositions(PlayerType type)
    {
        unsubscribePositionsForMode(type, false);
    }
    /**
     * Stopping only clears the notifier's running flag on its own thread, so the schedule ends at
     * its next tick. The interval and listener are kept, so restartPositionNotifiers can start the
     * notifier again.
     */
    public void unsubscribePositionsForMode(PlayerType type, boolean fromMediaSession)
    {
        PlayerSlot slot = (PlayerSlot) players.get(type);
        if (slot == null)
        {
            Log.e(TAG, "subscribeForPlayerPositionNotification: unsupported player type: " + type);
        }
        else
        {
            int index = (fromMediaSession ? NotifierSlot.MEDIA_SESSION : NotifierSlot.SSE).getIndex();
            PositionNotifier[] notifiers = slot.notifiers;
            if (notifiers != null && notifiers.length > index)
            {
                Log.d(TAG, "unsubscribeFromPlayerPositionNotification: stopping notifier: " + index);
                notifiers[index].stop();
            }
        }
    }

    /**
     * Runs the release on the TaskRunner executor rather than inside the player's callback. The
     * release then takes the manager lock on that executor.
     */
    private static class StopListener implements PlayerListener
    {
        private final PlayerManager manager;
        private final int streamId;

        StopListener(PlayerManager manager, int streamId)
        {
            this.manager = manager;
            this.streamId = streamId;
        }

        private void releaseStream()
        {
            PlayerManager.releaseStreamById(manager, streamId);
        }

        @Override
        public void onStop()
        {
            TaskRunner.getExecutor().execute(() -> releaseStream());
        }
    }

    public static class PlayerNotFoundException extends Exception
    {
    }

    /**
     * Receives the slot's stream id, the playback position and the buffered position.
     */
    public interface PositionListener
    {
        void onPosition(int id, PlaybackPosition time, long bufferedPosition);
    }

    /**
     * MAX is the length of the notifiers array, not a slot of its own.
     */
    private enum NotifierSlot
    {
        SSE(0),
        MEDIA_SESSION(1),
        MAX(2);

        private final int index;

        NotifierSlot(int index)
        {
            this.index = index;
        }

        int getIndex()
        {
            return index;
        }
    }

    public enum PlayerType
    {
        MAIN("main"),
        AUDIO("audio");

        private final String value;

        PlayerType(String value)
        {
            this.value = value;
        }

        /**
         * Matches the text exactly and case-sensitively, so "main" gives MAIN, while "Main" or
         * null gives null.
         */
        public static PlayerManager.PlayerType fromValue(String text)
        {
            PlayerManager.PlayerType[] types = values();
            int count = types.length;

            for (int index = 0; index < count; ++index)
            {
                PlayerManager.PlayerType type = types[index];
                if (type.value.equals(text))
                {
                    return type;
                }
            }

            return null;
        }

        public String getValue()
        {
            return this.value;
        }
    }

    /**
     * player is volatile because notifyPosition reads it from notifier threads without the lock;
     * the other fields are written in the constructor or under the lock.
     */
    private static class PlayerSlot
    {
        volatile VideoPlayer player;
        int streamId;
        PositionNotifier[] notifiers;
        PlayerState state;
        StopListener eventListener;
    }

    static
    {
        // Class.toString gives the form "class app.player.PlayerManager".
        TAG = PlayerManager.class.toString();
    }
}
