/* Injected into the PBS account login page after each load: when a form is submitted, its named
   fields are handed to the app as "name\nvalue\nname\nvalue...". The file is joined into one line
   before use, so it holds block comments only. */
(function () {
    var forms = document.getElementsByTagName('form');
    for (var f = 0; f < forms.length; f++) {
        forms[f].addEventListener('submit', function (event) {
            var parts = [];
            var elements = event.target.elements;
            for (var i = 0; i < elements.length; i++) {
                var el = elements[i];
                if (el.name) {
                    parts.push(el.name);
                    parts.push(el.value);
                }
            }
            AndroidInterface.onFormSubmit(parts.join('\n'));
        });
    }
})();
