/*
 * Opens an HTTP request with an event-stream Accept header and turns the response body into a
 * Flowable of parsed server-sent events. RxSse.perform executes the call once and hands over the
 * body's source. readLines then pulls that source one text line per downstream request, and
 * Line.parse splits each line into field and value. A single mutable Buffer, threaded through
 * scan, gathers fields until a blank line completes a message, and only Buffers flagged complete
 * pass the filter and become MessageEvent objects. The last event id and the retry value carry
 * over from message to message, while the data and event type are reset for each new one.
 */
package com.calravel.pma.triton.app.sse;

import android.util.Log;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Objects;
import com.google.common.base.MoreObjects;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Source;

/**
 * Server Sent Events client.
 * <p>
 * The client sends a request to some {@code url} with the header:<br/>
 * <pre><code>Accept: text/event-stream</code></pre>
 * <p>
 * Each complete event of the response is pushed to the subscriber through RxJava's
 * {@link io.reactivex.Flowable}.
 */
public class Sse {
    private static final String TAG = "ServerSentEvents";

    /**
     * A single line of the event stream, split into field and value.
     */
    public static class Line {
        private static final char COLON = ':';
        static final String FIELD_DATA = "data";
        static final String FIELD_EVENT = "event";
        static final String FIELD_ID = "id";
        static final String FIELD_RETRY = "retry";
        private static final char SPACE = ' ';
        /**
         * Shared blank marker. Buffer.put tests it by identity, so only the instance that parse
         * returns for an empty string ends a message.
         */
        public static final Line BLANK = new Line("", "");

        private final String field;
        private final String value;

        private Line(String field, String value) {
            this.field = field;
            this.value = value;
        }

        public String field() {
            return field;
        }

        public String value() {
            return value;
        }

        /**
         * Splits at the first colon only, so "data: a:b" gives field "data" and value "a:b". A
         * line with no colon becomes a field with an empty value. A line that starts with a colon
         * gets an empty field, which Buffer.put ignores.
         */
        public static Line parse(String line) {
            Log.d(TAG, "parse() called with: line = [" + line + "]");
            if (line.isEmpty()) {
                return BLANK;
            }
            final int colonIndex = line.indexOf(COLON);
            final boolean found = colonIndex != -1;
            final String field = found ? line.substring(0, colonIndex) : line;
            final String value = found ? removeSpaceAtBeginning(line.substring(colonIndex + 1)) : "";
            return new Line(field, value);
        }

        private static String removeSpaceAtBeginning(String text) {
            // skip a single leading space of the value
            int index = 0;
            // At most one space is removed, so "data:  x" keeps " x". An empty value such as
            // "data:" stays empty because the bounds check runs first.
            if (index < text.length() && text.charAt(index) == SPACE) {
                index++;
            }
            return text.substring(index);
        }
    }

    public static class MessageEvent {
        public final String lastId;
        public final Long retry;
        public final String event;
        public final String data;

        MessageEvent(String lastId, Long retry, String event, String data) {
            this.lastId = lastId;
            this.retry = retry;
            this.event = event;
            this.data = data;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("lastId", lastId)
                    .add("retry", retry)
                    .add("event", event)
                    .add("data", data)
                    .toString();
        }
    }

    /**
     * Mutable accumulator shared by every step of one stream's scan. It is never copied, so each
     * completed message must be built before the next line is put.
     */
    static class Buffer {
        private static final String DEFAULT_EVENT = "";
        private static final String DEFAULT_ID = "";
        private static final long DEFAULT_RETRY = 3000L;

        private String lastEventId = DEFAULT_ID;
        private String eventType = DEFAULT_EVENT;
        private StringBuffer data = new StringBuffer();
        private long retry = DEFAULT_RETRY;

        /**
         * True from the blank line that finished a message until the next line arrives. The filter
         * in start uses it to choose which scan outputs become events.
         */
        private boolean messageComplete = false;

        boolean isMessageComplete() {
            return messageComplete;
        }

        Buffer put(Line line) {
            if (line == Line.BLANK) {
                // a blank line completes a message that has data
                if (messageComplete) {
                    data = new StringBuffer();
                    eventType = DEFAULT_EVENT;
                    messageComplete = false;
                } else if (data.length() > 0) {
                    // The newline added after the last data line is dropped, so "data: a", "data:
                    // b" and a blank line give "a\nb". A blank line with no data yet leaves the
                    // flag false, so nothing is emitted and any pending event type carries over.
                    final int last = data.length() - 1;
                    if (data.charAt(last) == '\n') {
                        data.deleteCharAt(last);
                    }
                    messageComplete = true;
                }
            } else {
                // the first line after a complete message starts a new one
                if (messageComplete) {
                    data = new StringBuffer();
                    eventType = DEFAULT_EVENT;
                    messageComplete = false;
                }
                final String text = line.value();
                // Unknown fields, including the empty field of a comment line, match no case and
                // are ignored.
                switch (line.field()) {
                    case Line.FIELD_DATA:
                        data.append(text).append('\n');
                        break;
                    case Line.FIELD_EVENT:
                        eventType = text;
                        break;
                    case Line.FIELD_ID:
                        lastEventId = text;
                        break;
                    case Line.FIELD_RETRY:
                        // LangUtils is given DEFAULT_RETRY as the fallback for the parsed value.
                        retry = LangUtils.check(LangUtils.parseLongQuietly(text), DEFAULT_RETRY);
                        break;
                }
            }
            return this;
        }

        MessageEvent buildMessage() {
            // Precondition: may only be called while the flag is set, which the filter in start
            // ensures.
            if (!messageComplete) {
                throw new IllegalStateException("event is not ready");
            }
            return new MessageEvent(lastEventId, retry, eventType, data.toString());
        }
    }

    public static class RxSse {
        private static final String ACCEPT_HEADER = "Accept";
        private static final String SSE_MIME_TYPE = "text/event-stream";

        private final Call.Factory callFactory;

        public RxSse(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        /**
         * Connects to the {@code url} and emits every complete event of the stream.
         */
        public Flowable<MessageEvent> connectTo(String url) {
            return start(prepare(url));
        }

        private Flowable<MessageEvent> start(Request request) {
            // scan emits its seed Buffer first; that Buffer is incomplete and is dropped by the
            // filter. Because the same Buffer object flows through every step, map must build each
            // message before the next line is put, which holds since each item passes the whole
            // chain in turn.
            return perform(request)
                    .flatMapPublisher(source -> readLines(source))
                    .map(Line::parse)
                    .scan(new Buffer(), Buffer::put)
                    .filter(Buffer::isMessageComplete)
                    .map(Buffer::buildMessage);
        }

        private Single<BufferedSource> perform(Request request) {
            return Single.create(emitter -> {
                final Call call = callFactory.newCall(request);
                final AtomicBoolean delivered = new AtomicBoolean();
                // Disposing the Single aborts the HTTP call only until the source has been
                // delivered. After that, closing the source is left to the using operator in
                // readLines.
                emitter.setCancellable(() -> {
                    if (!delivered.get()) {
                        call.cancel();
                    }
                });

                // Exceptional captures exceptions thrown by execute and by handle, so network
                // failures and non-success status codes both reach ifException.
                Exceptional.of(call::execute)
                        .map(response -> handle(response))
                        .ifPresent(source -> {
                            delivered.set(true);
                            emitter.onSuccess(source);
                        })
                        .ifException(e -> {
                            // Errors that arrive after disposal, such as one caused by the
                            // call.cancel() above, are dropped instead of being signalled to a
                            // subscriber that has gone.
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        });
            });
        }

        private static BufferedSource handle(Response response) {
            // On a non-success status the body is closed before throwing, which releases the
            // connection. The error message is the status line, for example "HTTP/1.1 503 Service
            // Unavailable".
            final ResponseBody body = Objects.requireNonNull(response.body(), "response's body is null");
            if (!response.isSuccessful()) {
                body.close();
                throw LangUtils.error(statusLine(response));
            }
            return body.source();
        }

        private static Flowable<String> readLines(BufferedSource source) {
            // using closes the source when the line stream completes, fails or is cancelled.
            return Flowable.using(
                    () -> source,
                    RxSse::handleResponse,
                    Source::close);
        }

        private static Flowable<String> handleResponse(BufferedSource source) {
            return Flowable.generate(emitter -> {
                // Emits one line per downstream request and completes once the source is closed or
                // has no bytes left. readUtf8LineStrict accepts "\n" or "\r\n" endings and fails
                // with an EOFException if the last line has no terminator.
                if (source.isOpen() && !source.exhausted()) {
                    emitter.onNext(source.readUtf8LineStrict());
                } else {
                    emitter.onComplete();
                }
            });
        }

        private static String statusLine(Response response) {
            // %S upper-cases the protocol's text, so OkHttp's "http/1.1" becomes "HTTP/1.1".
            return String.format(Locale.US, "%S %d %s",
                    response.protocol(), response.code(), response.message());
        }

        private static Request prepare(String url) {
            // header() replaces any earlier Accept value, so the request carries exactly one.
            return new Request.Builder()
                    .url(url)
                    .header(ACCEPT_HEADER, SSE_MIME_TYPE)
                    .build();
        }
    }
}
