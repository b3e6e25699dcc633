/* Injected into the station member login page after each load: when the page names the logged-in
   member in <meta name="allegsw-account" content="...">, the name is handed to the app. The file is
   joined into one line before use, so it holds block comments only. */
(function () {
    var meta = document.querySelector('meta[name="allegsw-account"]');
    if (meta && meta.getAttribute('content')) {
        AndroidInterface.onDataFound(meta.getAttribute('content'));
    }
})();
