// CBNViewLifetime.hidden tells whether the host parked the view; a 'cbn.lifetime' window event
// with detail {hidden} follows each change.
(function () {
    if (window.CBNViewLifetime) return;
    var lifetime = window.CBNViewLifetime = {
        hidden: false,
        setHidden: function (hidden) {
            if (lifetime.hidden === !!hidden) return;
            lifetime.hidden = !!hidden;
            window.dispatchEvent(new CustomEvent('cbn.lifetime', {detail: {hidden: lifetime.hidden}}));
        }
    };
})();
