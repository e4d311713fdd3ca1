// cbn.display: the host's display metrics (framebuffer, scales, backing and CSS size, output
// rectangle, dragging), null until the host first sends them; a 'cbn.display' window event
// follows each change.
(function () {
    var cbn = window.cbn = window.cbn || {};
    if ('display' in cbn) return;
    CBNHost.watch(function (path, value) {
        if (path !== 'cbn.display') return;
        cbn.display = value;
        window.dispatchEvent(new CustomEvent('cbn.display', {detail: value}));
    });
    cbn.display = CBNHost.values['cbn.display'] || null;
})();
