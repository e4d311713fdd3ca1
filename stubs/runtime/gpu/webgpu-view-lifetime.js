// Stand-in for the GPU bundle's view lifetime module (gpu/webgpu-view-lifetime.js), put into every
// GPU view before the page's own scripts. The producer calls CBNViewLifetime.setHidden when the
// host parks or shows the view; a 'cbn.lifetime' window event with detail {hidden} follows each
// change, as lifetime.js gives software views.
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
