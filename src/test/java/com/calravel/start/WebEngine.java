/*
 * Each load call returns at once and posts its work to the main looper, where a WebClient made on
 * first use fetches or shows the page. Every request it sends goes through Network, which shares
 * two flags with the view: direct marks the app's own load, which the WebViewClient is not asked
 * about, and stopped lets stopLoading, or a true from shouldOverrideUrlLoading, leave the current
 * page in place. When a top-level window gets a new page, a listener puts the app's interfaces on
 * it as Bridge objects and posts onPageFinished. The static helpers find a view's WebEngine with
 * Shadow.extract so tests can read the page, fill its fields and press its buttons.
 */
package com.calravel.start;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.StringWebResponse;
import org.htmlunit.TopLevelWindow;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindowEvent;
import org.htmlunit.WebWindowListener;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.htmlunit.util.UrlUtils;
import org.htmlunit.util.Cookie;
import org.htmlunit.util.NameValuePair;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's web engine (the renderer behind WebView): a WebView's pages are loaded and run by a
 * headless browser (HtmlUnit), JavaScript on as the view's settings say. Its client hears onPageStarted and
 * onPageFinished, is asked shouldOverrideUrlLoading before a navigation the page starts (a link, a form sent, a
 * redirect), and hears onReceivedError for an address off this machine (a phone without network). The objects given
 * to addJavascriptInterface are the page's under their names, with their @JavascriptInterface methods.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {

    /**
     * The app's WebView, passed to each WebViewClient callback.
     */
    @RealObject
    private WebView view;

    /**
     * Work posted here runs when the main looper runs, after the load call has returned, so
     * callbacks never arrive inside loadUrl itself.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is kept, so names go onto a page's window in the order they were added;
     * adding a name again replaces its object.
     */
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    /**
     * Made on first use by browser() and kept for the view's life, with its cookies and current
     * window; page() takes null to mean nothing was ever loaded.
     */
    private WebClient browser;
    /**
     * Set by open() and cleared by Network after the next request of any kind.
     */
    private boolean direct;    // the next page request is the app's own load, which the client isn't asked about
    private boolean stopped;   // stopLoading: the page request under way goes no further

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // The superclass call comes first so ShadowWebView keeps its own record of the load.
        super.loadUrl(url, headers);
        if (url.startsWith("javascript:")) {
            // Runs in the current page.
            main.post(() -> {
                // Nothing runs when the current page is not HTML or the view's settings turned
                // JavaScript off at the last load.
                Page page = browser().getCurrentWindow().getEnclosedPage();
                if (page instanceof HtmlPage && browser().getOptions().isJavaScriptEnabled()) {
                    ((HtmlPage) page).executeJavaScript(url.substring("javascript:".length()));
                }
            });
            // A javascript: address never leads to a request or a navigation.
            return;
        }
        main.post(() -> {
            try {
                // A malformed address throws MalformedURLException, an IOException, which surfaces
                // from the posted task as an IllegalStateException.
                WebRequest request = new WebRequest(new URL(url));
                // The app's headers go on the page request only, not on what the page loads
                // afterwards.
                if (headers != null) request.setAdditionalHeaders(headers);
                // Marks this navigation as the app's own and copies the JavaScript setting as it
                // stands now; a later change to the settings takes effect at the next load.
                open();
                // The new page replaces the one in the current window; the window listener then
                // posts onPageFinished.
                browser().getPage(browser().getCurrentWindow(), request);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        // Base64 data is decoded as UTF-8; any other encoding is read as percent-encoded, so
        // "%3Cp%3Ehi" becomes "<p>hi".
        String html = "base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(data);
        // The markup is shown at about:blank.
        main.post(() -> show(html, UrlUtils.URL_ABOUT_BLANK));
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        main.post(() -> {
            try {
                // Null data shows an empty page and a null base URL gives about:blank; a malformed
                // base URL throws.
                show(data == null ? "" : data, baseUrl == null ? UrlUtils.URL_ABOUT_BLANK : new URL(baseUrl));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Implementation
    protected void stopLoading() {
        // Network reads this flag only for page requests and clears it when one starts, so a call
        // made while the client is being asked about a navigation cancels that navigation.
        stopped = true;
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // The object reaches the next page the window gets; a page already shown does not gain it.
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        // As with adding, the page already shown keeps its bridge until the next page.
        interfaces.remove(name);
    }

    private void open() {
        direct = true;
        browser().getOptions().setJavaScriptEnabled(view.getSettings().getJavaScriptEnabled());
    }

    /** Given markup shown as a page at that address. */
    private void show(String html, URL at) {
        // Markup given directly never passes through Network, so direct is cleared here and
        // onPageStarted is called here rather than there.
        open();
        direct = false;
        client().onPageStarted(view, at.toString(), null);
        try {
            browser().loadWebResponseInto(new StringWebResponse(html, at), browser().getCurrentWindow());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private WebViewClient client() {
        // A default client is used when the app has set none, so each callback has a receiver.
        WebViewClient client = getWebViewClient();
        return client != null ? client : new WebViewClient();
    }

    private WebClient browser() {
        if (browser != null) return browser;
        browser = new WebClient();
        // Script errors and 4xx or 5xx replies do not throw out of page loads; the page shows
        // whatever the server sent.
        browser.getOptions().setThrowExceptionOnScriptError(false);
        browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
        browser.getOptions().setPrintContentOnFailingStatusCode(false);
        // Every request, the page's own and those its scripts or links make, goes through Network.
        browser.setWebConnection(new Network());
        browser.addWebWindowListener(new WebWindowListener() {
            @Override
            public void webWindowOpened(WebWindowEvent event) {
            }

            @Override
            public void webWindowContentChanged(WebWindowEvent event) {
                // Frames and events that carry no new page are skipped.
                if (!(event.getWebWindow() instanceof TopLevelWindow) || event.getNewPage() == null) return;
                // A new page: the app's objects are its window's before its scripts run; the client hears it finished.
                if (browser.getOptions().isJavaScriptEnabled()) {
                    Scriptable window = event.getWebWindow().getScriptableObject();
                    for (Map.Entry<String, Object> e : interfaces.entrySet()) {
                        // Each page gets new Bridge objects, built from the objects' methods at
                        // that moment.
                        ScriptableObject.putProperty(window, e.getKey(), new Bridge(e.getValue(), window));
                    }
                }
                // The address is read now, and onPageFinished runs after the posted load task has
                // finished.
                String url = event.getNewPage().getUrl().toString();
                main.post(() -> client().onPageFinished(view, url));
            }

            @Override
            public void webWindowClosed(WebWindowEvent event) {
            }
        });
        return browser;
    }

    /**
     * The device's network as the page sees it: a page's navigation is first put to the client; only this machine
     * is reached (plain HTTP, the browser's cookies), any other host can't be looked up.
     */
    private class Network implements WebConnection {
        @Override
        public WebResponse getResponse(WebRequest request) throws IOException {
            // A request with Sec-Fetch-Dest set to document counts as a navigation; all others
            // (scripts, images, XHR) are neither put to the client nor start a page.
            boolean page = "document".equals(request.getAdditionalHeader("Sec-Fetch-Dest"));
            Asked asked = new Asked(request);
            if (page) {
                // Cleared for each navigation, so a stopLoading aimed at an earlier page does not
                // block this one.
                stopped = false;
                if (!direct && client().shouldOverrideUrlLoading(view, asked)) stopped = true;
                if (stopped) {
                    // Taken over by the app (or stopped while it was asked): the current page stays.
                    return new WebResponse(new WebResponseData(new byte[0], 204, "No Content", Collections.emptyList()), request, 0);
                }
                client().onPageStarted(view, request.getUrl().toString(), null);
            }
            // Cleared after any request, so only the first request after open() counts as the
            // app's own.
            direct = false;
            URL url = request.getUrl();
            if (!"localhost".equals(url.getHost()) && !"127.0.0.1".equals(url.getHost())) {
                // A resource from another host fails as a failed name lookup would.
                if (!page) throw new UnknownHostException(url.getHost());
                // A navigation to another host tells the client and shows an error page at the
                // asked address.
                client().onReceivedError(view, asked, new Failure());
                return new StringWebResponse("<html><body><h2>Webpage not available</h2><p>The webpage at "
                        + url + " could not be loaded because: net::ERR_NAME_NOT_RESOLVED</p></body></html>", url);
            }
            // The elapsed time is reported as the response's load time.
            long start = System.currentTimeMillis();
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);   // the browser follows them, asking the client
            c.setRequestMethod(request.getHttpMethod().name());
            for (Map.Entry<String, String> h : request.getAdditionalHeaders().entrySet()) {
                // Accept-Encoding is dropped, so the server is not asked for a compressed reply;
                // the body is handed on as read.
                if (!"Accept-Encoding".equalsIgnoreCase(h.getKey())) c.setRequestProperty(h.getKey(), h.getValue());
            }
            StringBuilder cookies = new StringBuilder();
            // The browser's cookies for this address go in one header, for example "a=1; b=2".
            for (Cookie cookie : browser.getCookies(url)) cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
            if (cookies.length() > 0) c.setRequestProperty("Cookie", cookies.toString());
            // Only POST and PUT carry a body.
            if (request.getHttpMethod() == HttpMethod.POST || request.getHttpMethod() == HttpMethod.PUT) {
                String body = request.getRequestBody();
                // With no raw body, the form's parameters are URL-encoded, so name q with value "a
                // b" gives "q=a+b"; Content-Type is set only in this case.
                if (body == null) {
                    StringBuilder form = new StringBuilder();
                    for (NameValuePair p : request.getRequestParameters()) {
                        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getName(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                    }
                    body = form.toString();
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                // Output must be enabled before getOutputStream, or that call fails.
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // This sends the request; a 4xx or 5xx reply does not throw here.
            int status = c.getResponseCode();
            List<NameValuePair> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() == null) continue;
                for (String value : h.getValue()) {
                    headers.add(new NameValuePair(h.getKey(), value));
                    // Cookies the reply sets go into the browser, so later requests carry them.
                    if ("Set-Cookie".equalsIgnoreCase(h.getKey())) browser.addCookie(value, url, this);
                }
            }
            // Replies of 400 and above are read from the error stream, which can be null, giving
            // an empty body.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            if (in != null) in.close();
            return new WebResponse(new WebResponseData(body, status, c.getResponseMessage(), headers), request,
                    System.currentTimeMillis() - start);
        }

        @Override
        public void close() {
        }
    }

    /** A page request as the client is told of it. */
    private static class Asked implements WebResourceRequest {
        private final WebRequest request;

        Asked(WebRequest request) {
            this.request = request;
        }

        @Override public Uri getUrl() { return Uri.parse(request.getUrl().toString()); }
        /**
         * Every request told of is reported as the main frame's, not a redirect and made without a
         * user gesture.
         */
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return request.getHttpMethod().name(); }
        /**
         * These are the request's additional headers only.
         */
        @Override public Map<String, String> getRequestHeaders() { return request.getAdditionalHeaders(); }
    }

    /** A host that can't be looked up. */
    private static class Failure extends WebResourceError {
        /**
         * The client hears the same code and text a failed name lookup gives.
         */
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    }

    /** An object given to addJavascriptInterface as the page's scripts see it: its @JavascriptInterface methods. */
    private static class Bridge extends ScriptableObject {
        Bridge(Object target, Scriptable window) {
            setParentScope(window);
            // With the window's Object prototype, scripts can call the usual object methods on the
            // bridge.
            setPrototype(ScriptableObject.getObjectPrototype(window));
            for (Method m : target.getClass().getMethods()) {
                // Public methods only, inherited ones included; when several share a name, one
                // entry remains, whichever getMethods lists last.
                if (m.isAnnotationPresent(JavascriptInterface.class)) put(m.getName(), this, new Call(target, m, window));
            }
        }

        @Override
        public String getClassName() {
            // Scripts see the bridge as a plain Object.
            return "Object";
        }
    }

    /** A call from the page into the app's object, its arguments as the method takes them. */
    private static class Call extends BaseFunction {
        private final Object target;
        private final Method method;

        Call(Object target, Method method, Scriptable window) {
            super(window, ScriptableObject.getFunctionPrototype(window));
            this.target = target;
            this.method = method;
            // Needed so a public method on a non-public class can be invoked from here.
            method.setAccessible(true);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = method.getParameterTypes();
            Object[] in = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Missing arguments count as undefined and extra ones are ignored.
                Object arg = i < args.length ? args[i] : Undefined.instance;
                Class<?> t = types[i];
                // Converted by parameter type: a script's 3.7 for an int gives 3, "12" for a
                // double gives 12.0, undefined for a String gives "undefined", a null for a String
                // stays null; any other type gets null.
                in[i] = t == String.class ? (arg == null ? null : Context.toString(arg))
                        : t == boolean.class ? Context.toBoolean(arg)
                        : t == int.class ? (int) Context.toNumber(arg)
                        : t == long.class ? (long) Context.toNumber(arg)
                        : t == float.class ? (float) Context.toNumber(arg)
                        : t == double.class ? Context.toNumber(arg) : null;
            }
            try {
                Object out = method.invoke(target, in);
                // A null or void result reaches the script as undefined; other values are wrapped
                // for it.
                return out == null ? Undefined.instance : Context.javaToJS(out, scope);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // Runtime exceptions from the app's method reach the script's caller as thrown;
                // checked ones are wrapped.
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    // ------------------------------------------------------------------ what the user sees and does on a page

    private static HtmlPage page(WebView v) {
        // Null when the view is not backed by this class or has loaded nothing yet.
        Object shadow = Shadow.extract(v);
        if (!(shadow instanceof WebEngine) || ((WebEngine) shadow).browser == null) return null;
        Page page = ((WebEngine) shadow).browser.getCurrentWindow().getEnclosedPage();
        return page instanceof HtmlPage ? (HtmlPage) page : null;
    }

    /** The page's text as it shows, line by line. */
    public static List<String> text(WebView v) {
        List<String> out = new ArrayList<>();
        HtmlPage page = page(v);
        if (page == null) return out;
        // The body's text, or the whole page's when it has no body, split into lines, trimmed,
        // with blank lines dropped.
        for (String line : (page.getBody() != null ? page.getBody() : page).asNormalizedText().split("\n")) {
            if (!line.trim().isEmpty()) out.add(line.trim());
        }
        return out;
    }

    /** The user types into the page's field with that name or id; whether the page has it. */
    public static boolean fill(WebView v, String nameOrId, String text) {
        HtmlPage page = page(v);
        if (page == null) return false;
        for (HtmlElement e : page.getHtmlElementDescendants()) {
            // Only displayed inputs and text areas count; the first one in document order whose
            // name or id matches is filled.
            if (!(e instanceof HtmlInput || e instanceof HtmlTextArea) || !e.isDisplayed()) continue;
            if (!nameOrId.equals(e.getAttribute("name")) && !nameOrId.equals(e.getId())) continue;
            // The field is focused first, as a tap would, so its focus handlers run before the
            // value changes.
            e.focus();
            if (e instanceof HtmlInput) {
                ((HtmlInput) e).setValue(text);
            } else {
                ((HtmlTextArea) e).setText(text);
            }
            return true;
        }
        return false;
    }

    /** The user presses the page's button or link that shows the text; whether the page has one. */
    public static boolean press(WebView v, String text) {
        HtmlPage page = page(v);
        if (page == null) return false;
        for (HtmlElement e : page.getHtmlElementDescendants()) {
            if (!e.isDisplayed()) continue;
            String tag = e.getTagName();
            // Because && binds tighter than ||, this matches a link or button by its trimmed
            // visible text, or an input of type submit, button or reset (any case) by its exact
            // value, so input type="Submit" value="Send" matches "Send".
            boolean shows = ("a".equals(tag) || "button".equals(tag)) && text.equals(e.getVisibleText().trim())
                    || "input".equals(tag) && e.getAttribute("type").matches("(?i)submit|button|reset")
                    && text.equals(e.getAttribute("value"));
            if (!shows) continue;
            try {
                // A click that navigates goes through Network, so the client is asked about it.
                e.click();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            return true;
        }
        return false;
    }
}
