/*
 * Routes media ids, read as URIs, to methods of an interface instance that carry a MediaUri
 * annotation. The constructor reflects over the interface, turns each annotated method into a
 * ServiceMethod and registers its path template with a UriMapper under the base URI. dispatch
 * finds the route and calls it on the io scheduler with a 15-second timeout. It delivers the value
 * on the main thread, and it logs and swallows any error, so callers only ever see a value or an
 * empty completion. Browse requests treat the value as a list of media items, while playback
 * requests treat it as a Runnable and run it.
 */
package com.calravel.pra.player.service.dispatcher;

import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calravel.commons.android.content.UriMapper;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MediaUriDispatcher {

	private static final String TAG = MediaUriDispatcher.class.getSimpleName();

	private final UriMapper<Function<Uri, ?>> router;
	private final Function<String, Uri> searchUriFun;

	/**
	 * aPI must be an interface, and methods without the annotation come back as empty Optionals,
	 * which flatMap drops. sm.apply throws checked reflection exceptions, which is why it is
	 * wrapped with LangUtils.uncheck before being stored as a Function.
	 */
	public <T> MediaUriDispatcher(Class<T> aPI, T aPIInstance, Uri baseUri, Function<String, Uri> searchUriFun) {
		LangUtils.require(aPI.isInterface(), aPI + " is not interface");
		router = Stream.of(aPI.getMethods())
				.map(ServiceMethod::fromMethod)
				.flatMap(Optional::stream)
				.reduce(new UriMapper.Builder(),
						(b, sm) -> b.addPath(sm.uriPathTemplate, LangUtils.uncheck(uri -> sm.apply(aPIInstance, uri))))
				.baseUri(baseUri)
				.build();
		this.searchUriFun = searchUriFun;
	}

	public void requestMediaItems(@NonNull String id,
			@NonNull MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
		// Detaching lets sendResult be called later, after the asynchronous dispatch finishes,
		// instead of before this method returns.
		result.detach();
		// On error or an unknown URI the Maybe completes empty, so null is sent for this result.
		dispatch(id)
				.map(l -> (List<MediaBrowserCompat.MediaItem>) l)
				.subscribe(result::sendResult, e -> result.sendResult(null), () -> result.sendResult(null));
	}

	/**
	 * When no route matches or the call fails, dispatch completes empty and nothing runs.
	 */
	public void requestPlaybackForId(@NonNull String id) {
		dispatch(id)
				.map(r -> (Runnable) r)
				.subscribe(Runnable::run);
	}

	public void requestPlaybackForSearch(@NonNull String searchRequest) {
		// The search text becomes a URI through searchUriFun and is then handled exactly like a
		// media id, so a route must match that URI.
		requestPlaybackForId(searchUri(searchRequest).toString());
	}

	/**
	 * The order matters here: observeOn comes before doOnError so logging happens on the main
	 * thread, and onErrorComplete comes last so subscribers never receive an error, including a
	 * timeout.
	 */
	private Maybe<?> dispatch(String id) {
		final Uri uri = Uri.parse(id);
		// An empty match becomes an error Maybe, so an unknown URI is logged the same way as a
		// failed call.
		return router.match(uri)
				.map(route ->
						Maybe.fromCallable(() -> route.apply(uri))
								.subscribeOn(Schedulers.io())
								.timeout(15, TimeUnit.SECONDS))
				.orElse(Maybe.error(() -> LangUtils.error("Can't find service method for URI:" + uri)))
				.observeOn(AndroidSchedulers.mainThread())
				.doOnError(e -> onError(id, e))
				.onErrorComplete();
	}

	private Uri searchUri(String searchRequest) {
		return searchUriFun.apply(searchRequest);
	}

	private void onError(String id, Throwable error) {
		Log.e(TAG, "Can't work with id: " + id, error);
	}
}
