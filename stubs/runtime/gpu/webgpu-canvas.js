// Stand-in for the GPU bundle's canvas module (gpu/webgpu-canvas.js), which the WebGPU runtime puts
// into every GPU view before the page's own scripts. CBNGpuCanvas.frames counts the animation
// frames the page has drawn; the stand-in producer (standin.runtime.GpuEngine) publishes a new
// front when it grows or when the painted page changes.
(function () {
    if (window.CBNGpuCanvas) return;
    var canvas = window.CBNGpuCanvas = {frames: 0}, request = window.requestAnimationFrame;
    window.requestAnimationFrame = function (callback) {
        return request.call(window, function (time) {
            canvas.frames++;
            callback(time);
        });
    };
})();
