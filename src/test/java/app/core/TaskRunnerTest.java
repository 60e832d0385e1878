package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    private final Thread main = Looper.getMainLooper().getThread();

    @Test
    public void onItsThreadWaitedWorkRunsInlineAndQueuedWorkLater() {
        List<String> order = new ArrayList<>();
        TaskRunner.getInstance().execute(() -> order.add("queued"));
        TaskRunner.getInstance().executeAndWait(() -> order.add("inline"));
        assertEquals(List.of("inline"), order);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("inline", "queued"), order);
    }

    @Test
    public void otherThreadsWaitForWorkRunOnTheTaskThread() throws Exception {
        Thread[] ranOn = {null};
        CompletableFuture<Void> caller = CompletableFuture.runAsync(
                () -> TaskRunner.getInstance().executeAndWait(() -> ranOn[0] = Thread.currentThread()));
        JsSide.idleUntil(caller::isDone);
        caller.get();
        assertEquals(main, ranOn[0]);

        CompletableFuture<Thread> background = new CompletableFuture<>();
        TaskRunner.getExecutor().execute(() -> background.complete(Thread.currentThread()));
        assertNotEquals(main, background.get(5, TimeUnit.SECONDS));
        assertTrue(caller.isDone());
    }
}
