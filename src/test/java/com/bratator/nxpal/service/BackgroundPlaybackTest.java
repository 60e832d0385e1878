package com.bratator.nxpal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import com.bratator.MainApplication;
import com.bratator.react.ReactNativeKeepAliveService;
import jsside.JsSide;
import stubs.LocalServer;
import stubs.PassThroughCodecs;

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
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.get().onBind(new Intent(app, PlayerService.class)));
        try (LocalServer server = LocalServer.start()) {
            js.createView("NativePlayerView", 11, JsSide.map("viewId", 1));
            js.call("NativePlayerModule", "setParameters", 1, JsSide.map("url", server.media("video.mp4"), "playRate", 0,
                    "playingContentMetadata", JsSide.map("title", "News"),
                    "trickPlayLimitations", JsSide.map("allowPause", true, "allowSkipForward", true)));
            JsSide.idleUntil(() -> js.events("playbackEvent").stream().anyMatch(e -> "ready".equals(((Map<?, ?>) e).get("type"))));
            js.idle();
        }
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        Player player = ReflectionHelpers.<MediaSession>getField(service.get(), "mediaSession").getPlayer();
        assertTrue(player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));
        assertTrue(player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD));
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_BACK));

        NotificationActionFactory buttons = new NotificationActionFactory(app);
        buttons.createPlayAction().actionIntent.send();
        js.idle();
        assertTrue(player.getPlayWhenReady());
        buttons.createPauseAction().actionIntent.send();
        js.idle();
        assertFalse(player.getPlayWhenReady());
        buttons.createSkipForwardAction().actionIntent.send();
        js.idle();
        assertTrue(player.getCurrentPosition() > 0);

        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent keepAlive = started.get(started.size() - 1);
        assertEquals(ReactNativeKeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        ServiceController<ReactNativeKeepAliveService> task =
                Robolectric.buildService(ReactNativeKeepAliveService.class, keepAlive).create().startCommand(0, 1);
        js.idle();
        assertTrue(js.calls().stream().anyMatch(c -> c.method.equals("startHeadlessTask")
                && c.args.get(1).equals("ReactNativeKeepAliveTask")));
        service.destroy();
        assertEquals(keepAlive.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        task.destroy();
        js.idle();
        assertEquals(1, js.events("keepAliveTaskStopRequest").size());
    }
}
