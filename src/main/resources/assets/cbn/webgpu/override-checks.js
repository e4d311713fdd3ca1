// Pipeline-overridable constants: the values given at pipeline creation reach the shader.
(function () {
    var C = window.cbnLabChecks = window.cbnLabChecks || {};
    if (C.override) return;
    C.override = function (d) {
        var res = d.createBuffer({size: 32, usage: GPUBufferUsage.STORAGE | GPUBufferUsage.COPY_SRC});
        C.compute(d, d.createComputePipeline({layout: 'auto', compute: {entryPoint: 'main', constants: {scale: 2.5, count: 4},
            module: d.createShaderModule({code: 'override scale: f32 = 1.0;\noverride count: u32 = 1u;\n' +
                '@group(0) @binding(0) var<storage, read_write> res: array<f32, 8>;\n' +
                '@compute @workgroup_size(1) fn main() { for (var i = 0u; i < count; i++) { res[i] = scale * f32(i + 1u); } }'})}}),
            [res], function (p) { p.dispatchWorkgroups(1); });
        return C.read(d, res, 32).then(function (bytes) {
            var v = Array.prototype.slice.call(new Float32Array(bytes, 0, 5));
            return {passed: v.join() === '2.5,5,7.5,10,0', values: v};
        });
    };
})();
