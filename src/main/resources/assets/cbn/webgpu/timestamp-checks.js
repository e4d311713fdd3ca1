// GPU pass timings through timestamp queries: a light and a heavy compute pass, each profile the
// end timestamp minus the begin timestamp in nanoseconds.
(function () {
    if (window.cbnTimestampProfiles) return;
    window.cbnTimestampProfiles = function (d) {
        var U = GPUBufferUsage, queries = d.createQuerySet({type: 'timestamp', count: 4});
        var resolved = d.createBuffer({size: 32, usage: U.QUERY_RESOLVE | U.COPY_SRC}), out = d.createBuffer({size: 32, usage: U.MAP_READ | U.COPY_DST});
        var work = d.createBuffer({size: 16384, usage: U.STORAGE});
        var pipe = d.createComputePipeline({layout: 'auto', compute: {entryPoint: 'main', module: d.createShaderModule({code:
            '@group(0) @binding(0) var<storage, read_write> w: array<f32, 4096>;\n' +
            '@compute @workgroup_size(64) fn main(@builtin(global_invocation_id) g: vec3u) {\n' +
            '  var x = f32(g.x); for (var i = 0; i < 256; i++) { x = sin(x) * 1.0001 + 0.5; } w[g.x % 4096u] = x;\n}'})}});
        var group = d.createBindGroup({layout: pipe.getBindGroupLayout(0), entries: [{binding: 0, resource: {buffer: work}}]});
        var e = d.createCommandEncoder();
        [1, 256].forEach(function (groups, k) {
            var p = e.beginComputePass({timestampWrites: {querySet: queries, beginningOfPassWriteIndex: 2 * k, endOfPassWriteIndex: 2 * k + 1}});
            p.setPipeline(pipe); p.setBindGroup(0, group); p.dispatchWorkgroups(groups); p.end();
        });
        e.resolveQuerySet(queries, 0, 4, resolved, 0);
        e.copyBufferToBuffer(resolved, 0, out, 0, 32);
        d.queue.submit([e.finish()]);
        return out.mapAsync(GPUMapMode.READ).then(function () {
            var t = new BigUint64Array(out.getMappedRange()), list = [];
            ['compute-light', 'compute-heavy'].forEach(function (name, k) {
                if (t[2 * k + 1] >= t[2 * k]) list.push({name: name, ns: Number(t[2 * k + 1] - t[2 * k])});
            });
            out.destroy(); queries.destroy(); work.destroy();
            return list;
        });
    };
})();
