/*
 * Starts Kotlin coroutines from Java and reports start-up failures. Each start method intercepts
 * the coroutine so it runs on its dispatcher, then resumes it once with Unit. If anything throws,
 * the completion continuation is resumed with that failure and the throwable is rethrown unchecked
 * to the caller.
 */
package coroutines;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineHelper {
    /**
     * The exception is rethrown after resuming so the caller also sees it; if resumeWith itself
     * throws, that throwable propagates instead.
     */
    private static final void resumeWithException(Continuation continuation, Throwable exception) {
        try {
            continuation.resumeWith(ResultKt.createFailure(exception));
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void startCoroutineDirect(Continuation coroutine, Continuation continuation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(coroutine);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable error) {
            resumeWithException(continuation, error);
        }
    }

    /**
     * Creates the coroutine from the suspend function with its receiver, using continuation as its
     * completion; completionHandler is handed on to resumeCancellableWith.
     */
    public static final void startCoroutineWithReceiver(Function2 suspendFunction, Object receiver, Continuation continuation, Function1 completionHandler) {
        try {
            Continuation continuationIntercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(suspendFunction, receiver, continuation));
            DispatchedContinuationKt.resumeCancellableWith(continuationIntercepted, Unit.INSTANCE, completionHandler);
        } catch (Throwable error) {
            resumeWithException(continuation, error);
        }
    }

    public static void startCoroutineWithReceiverDefault(Function2 suspendFunction, Object receiver, Continuation continuation, Function1 completionHandler, int mask, Object any) {
        // Bit 4 in mask marks the handler argument as omitted, following Kotlin's default-argument
        // convention: mask 4 passes null, while mask 0 keeps the given handler.
        if ((mask & 4) != 0) {
            completionHandler = null;
        }
        startCoroutineWithReceiver(suspendFunction, receiver, continuation, completionHandler);
    }

    // Rethrows any Throwable without declaring it as a checked exception
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable escapes unchanged; the declared return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
