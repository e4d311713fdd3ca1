// cbn.gameTime: the game's clock (epoch, tick, partialTick, tickRate, worldLoaded, paused,
// reducedMotion), null until the host first sends it; a 'cbn.gameTime' window event follows each
// change.
(function () {
    var cbn = window.cbn = window.cbn || {};
    if ('gameTime' in cbn) return;
    CBNHost.watch(function (path, value) {
        if (path !== 'cbn.gameTime') return;
        cbn.gameTime = value;
        window.dispatchEvent(new CustomEvent('cbn.gameTime', {detail: value}));
    });
    cbn.gameTime = CBNHost.values['cbn.gameTime'] || null;
})();
