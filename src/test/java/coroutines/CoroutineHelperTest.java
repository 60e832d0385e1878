/*
 * Checks the two coroutine start helpers with hand-built continuations that record every result
 * they are resumed with. A block that returns at once completes through the completion
 * continuation. A failure thrown by the continuation being resumed is rethrown to the caller and
 * also handed to completion as a Result.Failure.
 */
package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class CoroutineHelperTest {
    /**
     * The empty context attaches no dispatcher or job.
     */
    private static Continuation<Object> continuation(Consumer<Object> onResume) {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                onResume.accept(result);
            }
        };
    }

    @Test
    public void startsCoroutineAndRoutesFailureToContinuation() {
        List<Object> results = new ArrayList<>();
        Continuation<Object> completion = continuation(results::add);

        // The block gets the receiver and returns a plain value instead of suspending, so
        // completion receives "coroutine started" before the call returns.
        Function2<Object, Object, Object> block = (receiver, cont) -> receiver + " started";
        CoroutineHelper.startCoroutineWithReceiver(block, "coroutine", completion, null);
        assertEquals("coroutine started", results.get(0));

        IllegalStateException failure = new IllegalStateException("boom");
        Continuation<Object> failing = continuation(result -> {
            throw failure;
        });
        assertSame(failure, assertThrows(IllegalStateException.class,
                () -> CoroutineHelper.startCoroutineDirect(failing, completion)));
        // The exact exception object lands in completion as the second recorded result.
        assertSame(failure, ((Result.Failure) results.get(1)).exception);
    }
}
