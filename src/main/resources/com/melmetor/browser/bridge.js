// Page side of the host bridge. The host calls CBNHost._permissions with the callbacks the page
// may raise, drains raised calls with CBNHost._drain and patches bound values with CBNHost._patch;
// the page raises callbacks with NativeUI.send and reads bound values from CBNHost.values.
(function () {
    // A second run keeps the first run's queue, permissions and values.
    if (window.CBNHost) return;
    var permitted = {};
    var queue = [];
    var watchers = [];
    var host = {
        values: {},
        // Replaces the permitted set: [[name, generation], ...].
        _permissions: function (list) {
            permitted = {};
            for (var i = 0; i < list.length; i++) permitted[list[i][0]] = list[i][1];
        },
        // Up to n raised calls, one "generation\tname\tpayload" line each; "" when none wait.
        _drain: function (n) {
            return queue.splice(0, n).join('\n');
        },
        // Stores each [path, value] and tells the watchers.
        _patch: function (entries) {
            for (var i = 0; i < entries.length; i++) {
                host.values[entries[i][0]] = entries[i][1];
                for (var j = 0; j < watchers.length; j++) watchers[j](entries[i][0], entries[i][1]);
            }
        },
        // fn(path, value) runs for every value patched from now on.
        watch: function (fn) {
            watchers.push(fn);
        }
    };
    window.NativeUI = {
        has: function (name) {
            return Object.prototype.hasOwnProperty.call(permitted, name);
        },
        // Queues a call of a permitted callback with value as its JSON payload (JSON has no raw
        // line breaks, so each call stays one line); false when refused or 64 calls wait.
        send: function (name, value) {
            if (!window.NativeUI.has(name) || queue.length >= 64) return false;
            queue.push(permitted[name] + '\t' + name + '\t' + JSON.stringify(value === undefined ? null : value));
            return true;
        }
    };
    window.CBNHost = host;
})();
