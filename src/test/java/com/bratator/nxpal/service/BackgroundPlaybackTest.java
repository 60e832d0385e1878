/*
 * Checks PlayerService and PlayerNotificationManager. In the first test, binding is wired so that
 * the player module on the app host reaches a created PlayerService. A stream played there
 * produces a media session and notification 1001, and the test sends the notification's pending
 * intents to drive the player. It then starts the recorded keep-alive service by hand, because
 * Robolectric only records start requests, and checks that destroying each service stops the
 * other's work. The other tests check which binder each intent gets, and that artwork finishing
 * late cannot bring back a stale or cancelled notification.
 */
package com.bratator.nxpal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.BitmapLoader;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.bratator.MainApplication;
import com.bratator.react.ReactNativeKeepAliveService;
import jsside.JsSide;
import stubs.LocalServer;
import stubs.PassThroughCodecs;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The ExoPlayer binds PlayerService: media session, notification, its buttons, the keep-alive task. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {

    @Test
    public void notificationShowsTheContentAndItsButtonsDriveThePlayer() throws Exception {
        PassThroughCodecs.register();
        Application app = RuntimeEnvironment.getApplication();
        JsSide js = JsSide.start(((MainApplication) app).getReactNativeHost());
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // Robolectric returns this binder for any bindService call to PlayerService, so the app's
        // own binding reaches the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.get().onBind(new Intent(app, PlayerService.class)));
        try (LocalServer server = LocalServer.start()) {
            js.createView("NativePlayerView", 11, JsSide.map("viewId", 1));
            // trickPlayLimitations allows pause and skip forward but not skip back; the command
            // checks below test exactly that.
            js.call("NativePlayerModule", "setParameters", 1, JsSide.map("url", server.media("video.mp4"), "playRate", 0,
                    "playingContentMetadata", JsSide.map("title", "News"),
                    "trickPlayLimitations", JsSide.map("allowPause", true, "allowSkipForward", true)));
            // The server is closed when the try block ends, so the wait for "ready" and the extra
            // idle both happen while it is still serving.
            JsSide.idleUntil(() -> js.events("playbackEvent").stream().anyMatch(e -> "ready".equals(((Map<?, ?>) e).get("type"))));
            js.idle();
        }
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        // The session is read by reflection from the service's mediaSession field.
        Player player = ReflectionHelpers.<MediaSession>getField(service.get(), "mediaSession").getPlayer();
        assertTrue(player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));
        assertTrue(player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD));
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_BACK));

        // The factory builds the same pending intents as the notification buttons, so sending one
        // acts like a press on that button.
        NotificationActionFactory buttons = new NotificationActionFactory(app);
        buttons.createPlayAction().actionIntent.send();
        js.idle();
        assertTrue(player.getPlayWhenReady());
        buttons.createPauseAction().actionIntent.send();
        js.idle();
        assertFalse(player.getPlayWhenReady());
        buttons.createSkipForwardAction().actionIntent.send();
        js.idle();
        // After skip forward, the position is only required to have moved past zero.
        assertTrue(player.getCurrentPosition() > 0);

        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Of the services started during playback, the last one must be the keep-alive service.
        Intent keepAlive = started.get(started.size() - 1);
        assertEquals(ReactNativeKeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built from that intent and
        // started by hand.
        ServiceController<ReactNativeKeepAliveService> task =
                Robolectric.buildService(ReactNativeKeepAliveService.class, keepAlive).create().startCommand(0, 1);
        js.idle();
        // Argument 1 of startHeadlessTask must be the task name ReactNativeKeepAliveTask.
        assertTrue(js.calls().stream().anyMatch(c -> c.method.equals("startHeadlessTask")
                && c.args.get(1).equals("ReactNativeKeepAliveTask")));
        service.destroy();
        // Destroying PlayerService must request a stop of the keep-alive service.
        assertEquals(keepAlive.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        task.destroy();
        js.idle();
        // Destroying the keep-alive service must send JS exactly one stop request.
        assertEquals(1, js.events("keepAliveTaskStopRequest").size());
    }

    /** Media controllers get the session's binder; a service destroyed before any playback stops cleanly. */
    @Test
    public void controllersReachTheSessionAndAnUnusedServiceStops() {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // The media session service interface gets the session's binder, and any other intent gets
        // the local binder.
        assertFalse(service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)) instanceof PlayerService.LocalBinder);
        assertTrue(service.get().onBind(new Intent()) instanceof PlayerService.LocalBinder);
        service.destroy();
    }

    /** Artwork that arrives late is dropped once the item has changed or the notification is cancelled. */
    @Test
    public void lateArtworkNeverBringsBackAnOldNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // Each artwork URI keeps one future, which the test completes later. computeIfAbsent makes
        // repeated loads of the same URI share that future.
        Map<Uri, SettableFuture<Bitmap>> artwork = new HashMap<>();
        ExoPlayer player = new ExoPlayer.Builder(app).build();
        MediaSession session = new MediaSession.Builder(app, player).setBitmapLoader(new BitmapLoader() {
            @Override public boolean supportsMimeType(String mimeType) { return true; }
            // Byte-array artwork is never completed, so only URI artwork can ever arrive.
            @Override public ListenableFuture<Bitmap> decodeBitmap(byte[] data) { return SettableFuture.create(); }
            @Override public ListenableFuture<Bitmap> loadBitmap(Uri uri) {
                return artwork.computeIfAbsent(uri, u -> SettableFuture.create());
            }
        }).build();
        PlayerNotificationManager notifications = new PlayerNotificationManager(app);
        NotificationManager system = app.getSystemService(NotificationManager.class);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        // News asks for artwork that stays pending, then Sport, which has none, replaces it before
        // the artwork arrives.
        for (String title : new String[] {"News", "Sport"}) {
            player.setMediaItem(new MediaItem.Builder().setUri("http://media/" + title).setMediaMetadata(new MediaMetadata.Builder()
                    .setTitle(title).setArtworkUri(title.equals("News") ? Uri.parse("http://art/news") : null).build()).build());
            notifications.updateNotification(session);
        }
        artwork.get(Uri.parse("http://art/news")).set(bitmap);
        shadowOf(Looper.getMainLooper()).idle();
        // The News artwork completing after the item changed must leave the Sport notification in
        // place.
        assertEquals("Sport", shadowOf(system).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));

        player.setMediaItem(new MediaItem.Builder().setUri("http://media/Film").setMediaMetadata(new MediaMetadata.Builder()
                .setTitle("Film").setArtworkUri(Uri.parse("http://art/film")).build()).build());
        notifications.updateNotification(session);
        // Cancelling while the Film artwork is pending, then completing it, must leave no
        // notification 1001 at all.
        notifications.cancelNotification();
        artwork.get(Uri.parse("http://art/film")).set(bitmap);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(system).getNotification(1001));
        session.release();
        player.release();
    }
}
