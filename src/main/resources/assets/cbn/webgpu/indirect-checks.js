// Indirect dispatch: workgroup counts read from a GPU buffer ([3,1,1] then [0,1,1]).
(function () {
    var C = window.cbnLabChecks = window.cbnLabChecks || {};
    if (C.indirect) return;
    C.indirect = function (d) {
        var U = GPUBufferUsage, args = d.createBuffer({size: 24, usage: U.INDIRECT | U.COPY_DST});
        var res = d.createBuffer({size: 8, usage: U.STORAGE | U.COPY_SRC});
        d.queue.writeBuffer(args, 0, new Uint32Array([3, 1, 1, 0, 1, 1]));
        C.compute(d, d.createComputePipeline({layout: 'auto', compute: {entryPoint: 'main', module: d.createShaderModule({code:
            '@group(0) @binding(0) var<storage, read_write> res: array<atomic<u32>, 2>;\n' +
            '@compute @workgroup_size(4) fn main(@builtin(global_invocation_id) g: vec3u) { atomicAdd(&res[0], 1u); atomicMax(&res[1], g.x); }'})}}),
            [res], function (p) { p.dispatchWorkgroupsIndirect(args, 0); p.dispatchWorkgroupsIndirect(args, 12); });
        return C.read(d, res, 8).then(function (bytes) {
            var v = new Uint32Array(bytes);
            return {passed: v[0] === 12 && v[1] === 11, invocations: v[0], maxId: v[1]};
        });
    };
})();
