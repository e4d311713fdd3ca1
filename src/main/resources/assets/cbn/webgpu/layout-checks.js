// Explicit bind group layout with a dynamic uniform offset: one bind group, offsets 0 and 256.
(function () {
    var C = window.cbnLabChecks = window.cbnLabChecks || {};
    if (C.layout) return;
    C.layout = function (d) {
        var U = GPUBufferUsage, S = GPUShaderStage.COMPUTE, data = new ArrayBuffer(272);
        var layout = d.createBindGroupLayout({entries: [{binding: 0, visibility: S, buffer: {type: 'uniform', hasDynamicOffset: true}},
            {binding: 1, visibility: S, buffer: {type: 'storage'}}]});
        var uniforms = d.createBuffer({size: 272, usage: U.UNIFORM | U.COPY_DST}), res = d.createBuffer({size: 8, usage: U.STORAGE | U.COPY_SRC});
        new Uint32Array(data, 256, 1)[0] = 1; new Float32Array(data, 4, 1)[0] = 11; new Float32Array(data, 260, 1)[0] = 22;
        d.queue.writeBuffer(uniforms, 0, data);
        var pipe = d.createComputePipeline({layout: d.createPipelineLayout({bindGroupLayouts: [layout]}), compute: {entryPoint: 'main',
            module: d.createShaderModule({code: 'struct U { slot: u32, value: f32 }\n@group(0) @binding(0) var<uniform> u: U;\n' +
                '@group(0) @binding(1) var<storage, read_write> res: array<f32, 2>;\n' +
                '@compute @workgroup_size(1) fn main() { res[u.slot] = u.value; }'})}});
        var group = d.createBindGroup({layout: layout, entries: [{binding: 0, resource: {buffer: uniforms, size: 16}},
            {binding: 1, resource: {buffer: res}}]});
        var e = d.createCommandEncoder(), p = e.beginComputePass();
        p.setPipeline(pipe);
        p.setBindGroup(0, group, [0]); p.dispatchWorkgroups(1);
        p.setBindGroup(0, group, [256]); p.dispatchWorkgroups(1);
        p.end(); d.queue.submit([e.finish()]);
        return C.read(d, res, 8).then(function (bytes) {
            var v = new Float32Array(bytes);
            return {passed: v[0] === 11 && v[1] === 22, values: [v[0], v[1]]};
        });
    };
})();
