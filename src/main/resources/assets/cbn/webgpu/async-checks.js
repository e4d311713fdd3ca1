// Pipelines from create*PipelineAsync give the expected compute and render output.
(function () {
    var C = window.cbnLabChecks = window.cbnLabChecks || {};
    if (C.async) return;
    C.async = function (d) {
        var res = d.createBuffer({size: 4, usage: GPUBufferUsage.STORAGE | GPUBufferUsage.COPY_SRC});
        var pixels = d.createBuffer({size: 4, usage: GPUBufferUsage.MAP_READ | GPUBufferUsage.COPY_DST});
        var target = d.createTexture({size: [1, 1], format: 'rgba8unorm', usage: GPUTextureUsage.RENDER_ATTACHMENT | GPUTextureUsage.COPY_SRC});
        var m = d.createShaderModule({code: '@group(0) @binding(0) var<storage, read_write> res: u32;\n' +
            '@compute @workgroup_size(1) fn main() { res = 42u; }\n' +
            '@vertex fn vs(@builtin(vertex_index) i: u32) -> @builtin(position) vec4f {\n' +
            '  var p = array<vec2f, 3>(vec2f(-1.0, -1.0), vec2f(3.0, -1.0), vec2f(-1.0, 3.0)); return vec4f(p[i], 0.0, 1.0);\n}\n' +
            '@fragment fn fs() -> @location(0) vec4f { return vec4f(1.0, 0.5, 0.25, 1.0); }'});
        return Promise.all([d.createComputePipelineAsync({layout: 'auto', compute: {module: m, entryPoint: 'main'}}),
            d.createRenderPipelineAsync({layout: 'auto', vertex: {module: m, entryPoint: 'vs'},
                fragment: {module: m, entryPoint: 'fs', targets: [{format: 'rgba8unorm'}]}})]).then(function (pipes) {
            C.compute(d, pipes[0], [res], function (p) { p.dispatchWorkgroups(1); });
            var e = d.createCommandEncoder(), r = e.beginRenderPass({colorAttachments: [{view: target.createView(),
                loadOp: 'clear', storeOp: 'store', clearValue: [0, 0, 0, 0]}]});
            r.setPipeline(pipes[1]); r.draw(3); r.end();
            e.copyTextureToBuffer({texture: target}, {buffer: pixels, bytesPerRow: 256}, [1, 1]);
            d.queue.submit([e.finish()]);
            return Promise.all([C.read(d, res, 4), pixels.mapAsync(GPUMapMode.READ)]);
        }).then(function (r) {
            var value = new Uint32Array(r[0])[0], px = Array.prototype.slice.call(new Uint8Array(pixels.getMappedRange()));
            pixels.destroy(); target.destroy();
            return {passed: value === 42 && px[0] === 255 && Math.abs(px[1] - 128) <= 1 && Math.abs(px[2] - 64) <= 1 && px[3] === 255,
                compute: value, pixel: px};
        });
    };
})();
