// Stencil masking measured by occlusion queries on a 64x64 target: a left-half quad writes
// stencil 1 without colour; a full-screen draw that passes only where the stencil equals the
// reference counts its samples: reference 1 gives the left half (2048), reference 2 gives 0.
(function () {
    if (window.cbnStencilChecks) return;
    window.cbnStencilChecks = function (d) {
        var U = GPUBufferUsage, T = GPUTextureUsage, m = d.createShaderModule({code:
            '@vertex fn vs(@builtin(vertex_index) i: u32, @builtin(instance_index) whole: u32) -> @builtin(position) vec4f {\n' +
            '  var p = array<vec2f, 6>(vec2f(-1.0, -1.0), vec2f(0.0, -1.0), vec2f(0.0, 1.0), vec2f(-1.0, -1.0), vec2f(0.0, 1.0), vec2f(-1.0, 1.0));\n' +
            '  return vec4f(select(p[i].x, p[i].x * 2.0 + 1.0, whole == 1u), p[i].y, 0.0, 1.0);\n}\n' +
            '@fragment fn fs() -> @location(0) vec4f { return vec4f(0.2, 0.8, 0.6, 1.0); }'});
        function pipe(face, mask) {
            return d.createRenderPipeline({layout: 'auto', vertex: {module: m, entryPoint: 'vs'},
                fragment: {module: m, entryPoint: 'fs', targets: [{format: 'rgba8unorm', writeMask: mask}]},
                depthStencil: {format: 'depth24plus-stencil8', depthWriteEnabled: false, depthCompare: 'always', stencilFront: face, stencilBack: face}});
        }
        var queries = d.createQuerySet({type: 'occlusion', count: 2});
        var resolved = d.createBuffer({size: 16, usage: U.QUERY_RESOLVE | U.COPY_SRC}), out = d.createBuffer({size: 16, usage: U.MAP_READ | U.COPY_DST});
        var color = d.createTexture({size: [64, 64], format: 'rgba8unorm', usage: T.RENDER_ATTACHMENT});
        var stencil = d.createTexture({size: [64, 64], format: 'depth24plus-stencil8', usage: T.RENDER_ATTACHMENT});
        var e = d.createCommandEncoder(), p = e.beginRenderPass({occlusionQuerySet: queries,
            colorAttachments: [{view: color.createView(), loadOp: 'clear', storeOp: 'store', clearValue: [0, 0, 0, 1]}],
            depthStencilAttachment: {view: stencil.createView(), depthClearValue: 1, depthLoadOp: 'clear', depthStoreOp: 'discard',
                stencilClearValue: 0, stencilLoadOp: 'clear', stencilStoreOp: 'discard'}});
        p.setPipeline(pipe({compare: 'always', passOp: 'replace'}, 0)); p.setStencilReference(1); p.draw(6);
        p.setPipeline(pipe({compare: 'equal', passOp: 'keep'}, 15));
        for (var q = 0; q < 2; q++) { p.setStencilReference(q + 1); p.beginOcclusionQuery(q); p.draw(6, 1, 0, 1); p.endOcclusionQuery(); }
        p.end();
        e.resolveQuerySet(queries, 0, 2, resolved, 0);
        e.copyBufferToBuffer(resolved, 0, out, 0, 16);
        d.queue.submit([e.finish()]);
        return out.mapAsync(GPUMapMode.READ).then(function () {
            var n = new BigUint64Array(out.getMappedRange()), r = {visibleSamples: Number(n[0]), maskedSamples: Number(n[1])};
            out.destroy(); color.destroy(); stencil.destroy(); queries.destroy();
            return r;
        });
    };
})();
