package coroutines;

import F8.o_2;
import F8.p_2;
import F8.w_2;

import K8.d_2;

import S8.l_2;

import h9.k_2;

public abstract class CoroutineHelper {
    /**
     * Passes the failure to continuation, then rethrows it. The throw always lands in the catch,
     * where sneakyThrow lets any Throwable, checked ones included, leave undeclared.
     */
    private static final void resumeWithException(d_2 continuation, Throwable exception) {
        try {
            o_2.a_2 companion = o_2.u;
            continuation.resumeWith(o_2.b(p_2.a(exception)));
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any Throwable raised while starting goes to resumeWithException, so it both reaches
     * continuation and propagates to the caller.
     */
    public static final void startCoroutineDirect(d_2 coroutine, d_2 continuation) {
        try {
            d_2 intercepted = L8.b_2.b(coroutine);
            o_2.a_2 companion = o_2.u;
            k_2.c(intercepted, o_2.b(w_2.a), null, 2, null);
        } catch (Throwable error) {
            resumeWithException(continuation, error);
        }
    }

    public static final void startCoroutineWithReceiver(S8.p_2 suspendFunction, Object receiver, d_2 continuation, l_2 completionHandler) {
        try {
            d_2 continuationIntercepted = L8.b_2.b(L8.b_2.a(suspendFunction, receiver, continuation));
            o_2.a_2 companion = o_2.u;
            k_2.b(continuationIntercepted, o_2.b(w_2.a), completionHandler);
        } catch (Throwable error) {
            resumeWithException(continuation, error);
        }
    }

    public static void startCoroutineWithReceiverDefault(S8.p_2 suspendFunction, Object receiver, d_2 continuation, l_2 completionHandler, int mask, Object any) {
        // Bit value 4 in mask marks completionHandler as not supplied, so null is used. Other bits
        // are ignored.
        if ((mask & 4) != 0) {
            completionHandler = null;
        }
        startCoroutineWithReceiver(suspendFunction, receiver, continuation, completionHandler);
    }

    // Rethrows any Throwable without declaring it as a checked exception
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
