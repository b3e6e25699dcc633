/*
 * Binds one annotated interface method to a URI path template and turns a matched URI into the
 * call's arguments. fromMethod marks each "*" template segment as a string argument and each "#"
 * segment as an integer parsed with LangUtils.parseInteger. It records every such segment's
 * position counted from the end, and collects a reader for each parameter annotated with
 * MediaUri.Query. apply puts the wildcard values first, in template order, then the query values
 * in parameter order, and invokes the method reflectively. The method's parameters must therefore
 * list the wildcard parameters before the query ones.
 */
package com.calravel.pra.player.service.dispatcher;

import android.net.Uri;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Sx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

class ServiceMethod {

	final String uriPathTemplate;
	final Method method;
	private final Wildcard[] wildcards;
	private final List<Function<Uri, String>> queryParams;

	ServiceMethod(String uriPathTemplate, Method method, Wildcard[] wildcards, List<Function<Uri, String>> queryParams) {
		this.uriPathTemplate = uriPathTemplate;
		this.method = method;
		this.wildcards = wildcards;
		this.queryParams = queryParams;
	}

	/**
	 * For the path "/artist/abc/track/7" there are 4 segments. A wildcard with positionFromEnd 3
	 * reads segments.get(1) = "abc", and one with 1 reads segments.get(3) = "7".
	 */
	Object apply(Object apiInstance, Uri uri) throws InvocationTargetException, IllegalAccessException {
		int wildcardsCount = wildcards.length;
		int queriesCount = queryParams.size();
		Object[] args = new Object[wildcardsCount + queriesCount];
		List<String> segments = uri.getPathSegments();
		int s_last = segments.size();
		for (int i_w = 0; i_w < wildcardsCount; i_w++) {
			final Wildcard wildcard = wildcards[i_w];
			String s = segments.get(s_last - wildcard.positionFromEnd);
			args[i_w] = wildcard.typeAdapter.apply(s);
		}
		for (int i_q = 0; i_q < queriesCount; i_q++) {
			args[wildcardsCount + i_q] = queryParams.get(i_q).apply(uri);
		}
		return method.invoke(apiInstance, args);
	}

	/**
	 * A count mismatch between wildcards plus queries and the method's parameters fails through
	 * LangUtils.assertion when the dispatcher is built, not at call time.
	 */
	static Optional<ServiceMethod> fromMethod(Method method) {
		MediaUri uri = method.getAnnotation(MediaUri.class);
		if (uri == null) return Optional.empty();
		String template = uri.value();
		Wildcard[] wildcards = getWildcards(template);
		List<Function<Uri, String>> queries = getQueryParamReaders(method);
		int wildcardsCount = wildcards.length;
		int queriesCount = queries.size();
		int argsCount = method.getParameterTypes().length;
		LangUtils.assertion(wildcardsCount + queriesCount == argsCount,
				"Method {%s} args.size {%s} !== wildcardArgs.size {%s} + queryArgs.size {%s}",
				method.getName(), argsCount, wildcardsCount, queriesCount);
		return Optional.of(new ServiceMethod(template, method, wildcards, queries));
	}

	private static Wildcard[] getWildcards(String template) {
		String[] segments = template.split("/");
		return Stream.of(segments)
				.map(ServiceMethod::readerForWildcarded)
				.indexed(segments.length, -1)
				.custom(Sx.yieldForIntPair(Wildcard::new))
				.toArray(Wildcard[]::new);
	}

	/**
	 * Any segment other than "*" or "#" yields empty, so it becomes no argument.
	 */
	private static Optional<Function<String, ?>> readerForWildcarded(String segment) {
		final Function<String, ?> adapter;
		switch (segment) {
			case "*":
				adapter = Function.identity();
				break;
			case "#":
				adapter = LangUtils::parseInteger;
				break;
			default:
				adapter = null;
		}
		return Optional.ofNullable(adapter);
	}

	/**
	 * Only the first Query annotation on a parameter is used, and parameters without one add
	 * nothing, so the list length equals the number of Query-annotated parameters.
	 */
	private static List<Function<Uri, String>> getQueryParamReaders(Method method) {
		return Stream.of(method.getParameterAnnotations())
				.flatMap(annotations -> Stream.of(annotations)
						.filter(MediaUri.Query.class::isInstance)
						.findFirst()
						.map(MediaUri.Query.class::cast)
						.map(MediaUri.Query::value)
						.map(ServiceMethod::queryParamReader)
						.stream())
				.toList();
	}

	private static Function<Uri, String> queryParamReader(String q) {
		// Uri.getQueryParameter returns null when the parameter is absent, so the method receives
		// null for it.
		return uri -> uri.getQueryParameter(q);
	}

	private static class Wildcard {
		final int positionFromEnd;
		final Function<String, ?> typeAdapter;

		Wildcard(int positionFromEnd, Function<String, ?> typeAdapter) {
			this.positionFromEnd = positionFromEnd;
			this.typeAdapter = typeAdapter;
		}
	}
}
