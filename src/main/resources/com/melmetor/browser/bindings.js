// Shows bound values in the DOM: an element with data-bind="path" takes the value patched for that
// path as its text (strings as they are, anything else as JSON).
(function () {
    if (window.__cbnBindings) return;
    function show(path, value) {
        var text = typeof value === 'string' ? value : JSON.stringify(value);
        var nodes = document.querySelectorAll('[data-bind]');
        for (var i = 0; i < nodes.length; i++) {
            if (nodes[i].getAttribute('data-bind') === path) nodes[i].textContent = text;
        }
    }
    CBNHost.watch(show);
    for (var path in CBNHost.values) show(path, CBNHost.values[path]);
    window.__cbnBindings = true;
})();
