// cbn.tween(ms, step, done) calls step(t) on animation frames with t eased from 0 to 1 over ms
// milliseconds, then done(). With reduced motion asked for by the game, step(1) runs at once.
// Returns a function that stops the tween.
(function () {
    var cbn = window.cbn = window.cbn || {};
    if (cbn.tween) return;
    var frame = window.requestAnimationFrame
        ? function (fn) { return window.requestAnimationFrame(fn); }
        : function (fn) { return setTimeout(fn, 16); };
    cbn.tween = function (ms, step, done) {
        var start = Date.now(), stopped = false;
        var reduced = cbn.gameTime && cbn.gameTime.reducedMotion;
        function tick() {
            if (stopped) return;
            var t = reduced || ms <= 0 ? 1 : Math.min(1, (Date.now() - start) / ms);
            step(t * t * (3 - 2 * t));
            if (t < 1) frame(tick);
            else if (done) done();
        }
        tick();
        return function () { stopped = true; };
    };
})();
