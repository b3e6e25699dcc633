/*
 * Robolectric tests checking that AsyncTaskWrapper proxies a service interface. Each proxied call
 * runs off the main thread and reports through a RequestListener on the main thread, and
 * RequestTask is checked to report the same way. A proxied call returns a default value at once
 * (null or 0). The real result, or a RequestException wrapping the thrown exception, reaches the
 * listener later.
 */
package com.calravel.commons.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncTaskWrapperTest {

    interface Service {
        String echo(String s);

        int fail() throws IOException;
    }

    private final IOException mError = new IOException("boom");
    private final Service mService = new Service() {
        @Override
        public String echo(String s) {
            // Answers "on main" when run on the main thread, so the "hi" assertion also proves
            // that the call ran off it.
            return Thread.currentThread() == Looper.getMainLooper().getThread() ? "on main" : s;
        }

        @Override
        public int fail() throws IOException {
            throw mError;
        }
    };

    /** Records the outcome and whether it arrived on the main thread. */
    private static class Recorder implements RequestListener<Object> {
        final AtomicReference<Object> result = new AtomicReference<>();
        volatile boolean onMain;

        @Override
        public void onRequestSuccess(Object r) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            result.set(r);
        }

        @Override
        public void onRequestFailure(RequestException e) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            result.set(e);
        }

        Object await() throws InterruptedException {
            // Polls up to 500 times at 10 ms each, about five seconds in all, and idles the main
            // looper each time so that posted callbacks run; a null result afterwards means
            // nothing arrived.
            for (int i = 0; i < 500 && result.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return result.get();
        }
    }

    @Test
    public void deliversResultOfBackgroundCallOnMainThread() throws Exception {
        final Recorder recorder = new Recorder();
        // The proxy returns null immediately, and the echoed value arrives only through the
        // recorder.
        assertNull(new AsyncTaskWrapper<>(Service.class, mService).request(recorder).echo("hi"));
        assertEquals("hi", recorder.await());
        assertTrue(recorder.onMain);
    }

    @Test
    public void deliversThrownExceptionAsRequestException() throws Exception {
        final Recorder recorder = new Recorder();
        // For an int method the proxy returns 0 instead of throwing, even though the service
        // throws.
        assertEquals(0, new AsyncTaskWrapper<>(Service.class, mService).request(recorder).fail());
        final Object outcome = recorder.await();
        assertTrue(outcome instanceof RequestException);
        // The cause is the very IOException instance the service threw, so the wrapper passes it
        // through unchanged.
        assertSame(mError, ((RequestException) outcome).getCause());
        assertTrue(recorder.onMain);
    }

    @Test
    public void requestTaskReportsOnMainThread() throws Exception {
        final Recorder recorder = new Recorder();
        new RequestTask<Object>() {
            @Override
            protected Object loadDataFromNetwork() {
                return "loaded";
            }
        }.execute(recorder);
        assertEquals("loaded", recorder.await());
        assertTrue(recorder.onMain);
    }
}
