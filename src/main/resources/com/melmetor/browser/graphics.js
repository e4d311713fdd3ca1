// CBNGraphics.probe() reports what drawing the page itself can do.
(function () {
    if (window.CBNGraphics) return;
    function context(name) {
        try {
            return !!document.createElement('canvas').getContext(name);
        } catch (e) {
            return false;
        }
    }
    window.CBNGraphics = {
        probe: function () {
            return {
                canvas2d: context('2d'),
                webgl: context('webgl'),
                webgl2: context('webgl2'),
                webgpu: !!navigator.gpu,
                devicePixelRatio: window.devicePixelRatio || 1
            };
        }
    };
})();
