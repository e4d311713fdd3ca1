// Kinetic Lab: up to 512 spheres stepped by WGSL compute (4 substeps a frame), drawn as indexed
// instances through an indirect command, with depth and a 768x768 shadow map. window.cbnShowcase
// is what CbnGpuShowcase, CbnGpuBenchmark and CbnGpuDevTools read and drive.
(function () {
    if (window.cbnShowcase) return;
    var S = window.cbnShowcase = {state: 0, error: '', initialized: false, frames: 0, steps: 0, paused: false,
        gravity: true, shadows: true, autoOrbit: true, bodyCount: 128, meshLevel: 1, auditResult: null,
        colorSpace: window.__cbnLabColorSpace || 'srgb'};
    var C = window.cbnLabChecks = window.cbnLabChecks || {};
    var MAX = 512, SHADOW = 768, U = window.GPUBufferUsage, canvas = document.getElementById('scene');
    var dev, ctx, bodies = [], steps = [], params, contacts, camera, indirect, vertices, indices, meshes = {};
    var simulate, depthPipe, bodyPipe, groundPipe, depthBind, drawBind, shadowTex, depthTex;
    var burst = false, yaw = 0.6, pitch = 0.45, dist = 15, drag = null;

    function fail(e) { S.state = -1; S.error = String(e && e.message || e); label(); }
    function send(name, value) { if (window.NativeUI) NativeUI.send(name, value); }
    function label() {
        document.getElementById('status').textContent = S.state === -1 ? 'Error: ' + S.error : S.state === 0 ? 'Starting WebGPU…'
            : S.bodyCount + ' bodies · detail ' + S.meshLevel + (S.paused ? ' · paused' : '') + (S.gravity ? '' : ' · no gravity');
    }

    // Helpers for the *-checks.js scripts: copy a buffer out; run one compute pass over buffers.
    C.read = function (d, src, size) {
        var b = d.createBuffer({size: size, usage: U.MAP_READ | U.COPY_DST}), e = d.createCommandEncoder();
        e.copyBufferToBuffer(src, 0, b, 0, size);
        d.queue.submit([e.finish()]);
        return b.mapAsync(GPUMapMode.READ).then(function () { var copy = b.getMappedRange().slice(0); b.destroy(); return copy; });
    };
    C.compute = function (d, pipe, buffers, run) {
        var e = d.createCommandEncoder(), p = e.beginComputePass();
        p.setPipeline(pipe);
        p.setBindGroup(0, d.createBindGroup({layout: pipe.getBindGroupLayout(0), entries: buffers.map(function (b, i) {
            return {binding: i, resource: {buffer: b}}; })}));
        run(p); p.end(); d.queue.submit([e.finish()]);
    };

    var SIM = 'struct Body { p: vec4f, v: vec4f }\nstruct Params { count: f32, dt: f32, gravity: f32, burst: f32 }\n' +
        '@group(0) @binding(0) var<uniform> P: Params;\n@group(0) @binding(1) var<storage, read> src: array<Body>;\n' +
        '@group(0) @binding(2) var<storage, read_write> dst: array<Body>;\n@group(0) @binding(3) var<storage, read_write> contacts: atomic<u32>;\n' +
        '@compute @workgroup_size(64) fn simulate(@builtin(global_invocation_id) g: vec3u) {\n' +
        '  let i = g.x; let count = u32(P.count); if (i >= count) { return; }\n' +
        '  var p = src[i].p.xyz; var v = src[i].v.xyz; let r = src[i].p.w;\n' +
        '  v.y -= 9.8 * P.gravity * P.dt;\n' +
        '  if (P.burst > 0.0) { let l = max(length(p.xz), 0.3); v += (vec3f(p.x, 0.0, p.z) / l * 9.0 + vec3f(0.0, 6.0, 0.0)) * P.burst / (1.0 + 0.2 * l); }\n' +
        '  for (var j = 0u; j < count; j++) {\n' +
        '    let q = src[j].p; let d = p - q.xyz; let l = length(d);\n' +
        '    if (j != i && l < r + q.w && l > 0.00001) {\n' +
        '      let n = d / l; p += n * (r + q.w - l) * 0.5;\n' +
        '      let rel = dot(v - src[j].v.xyz, n); if (rel < 0.0) { v -= n * rel * 0.9; }\n' +
        '      if (i < j) { atomicAdd(&contacts, 1u); }\n' +
        '    }\n' +
        '  }\n' +
        '  v *= 0.999; p += v * P.dt;\n' +
        '  if (abs(p.x) > 6.0 - r) { p.x = sign(p.x) * (6.0 - r); v.x = -v.x * 0.6; }\n' +
        '  if (abs(p.z) > 6.0 - r) { p.z = sign(p.z) * (6.0 - r); v.z = -v.z * 0.6; }\n' +
        '  if (p.y > 30.0) { p.y = 30.0; v.y = min(v.y, 0.0); }\n' +
        '  if (p.y < r) { p.y = r; v = vec3f(v.x * 0.98, abs(v.y) * 0.5, v.z * 0.98); }\n' +
        '  let s = length(v); if (s > 30.0) { v *= 30.0 / s; }\n' +
        '  dst[i] = Body(vec4f(p, r), vec4f(v, 0.0));\n}\n';
    var DRAW = 'struct Body { p: vec4f, v: vec4f }\nstruct Cam { vp: mat4x4f, light: mat4x4f, ldir: vec4f }\n' +
        '@group(0) @binding(0) var<uniform> C: Cam;\n@group(0) @binding(1) var<storage, read> B: array<Body>;\n' +
        '@group(0) @binding(2) var shadowMap: texture_depth_2d;\n@group(0) @binding(3) var shadowSampler: sampler_comparison;\n' +
        'struct VO { @builtin(position) pos: vec4f, @location(0) n: vec3f, @location(1) w: vec3f, @location(2) c: vec3f }\n' +
        'fn emit(w: vec3f, n: vec3f, c: vec3f) -> VO { return VO(C.vp * vec4f(w, 1.0), n, w, c); }\n' +
        '@vertex fn body(@location(0) v: vec3f, @builtin(instance_index) i: u32) -> VO {\n' +
        '  return emit(B[i].p.xyz + v * B[i].p.w, v, select(vec3f(0.16, 0.67, 0.59), vec3f(0.92, 0.43, 0.35), i % 3u == 0u));\n}\n' +
        '@vertex fn ground(@builtin(vertex_index) k: u32) -> VO {\n' +
        '  var q = array<vec2f, 6>(vec2f(-6.0, -6.0), vec2f(6.0, -6.0), vec2f(6.0, 6.0), vec2f(-6.0, -6.0), vec2f(6.0, 6.0), vec2f(-6.0, 6.0));\n' +
        '  return emit(vec3f(q[k].x, 0.0, q[k].y), vec3f(0.0, 1.0, 0.0), vec3f(0.62, 0.64, 0.66));\n}\n' +
        '@fragment fn shade(o: VO) -> @location(0) vec4f {\n' +
        '  let l = C.light * vec4f(o.w, 1.0);\n' +
        '  let lit = textureSampleCompare(shadowMap, shadowSampler, vec2f(l.x * 0.5 + 0.5, 0.5 - l.y * 0.5), l.z - 0.003);\n' +
        '  return vec4f(o.c * (0.35 + 0.75 * lit * max(dot(normalize(o.n), -C.ldir.xyz), 0.0)), 1.0);\n}\n' +
        '@vertex fn depth(@location(0) v: vec3f, @builtin(instance_index) i: u32) -> @builtin(position) vec4f {\n' +
        '  return C.light * vec4f(B[i].p.xyz + v * B[i].p.w, 1.0);\n}\n';

    // Column-major 4x4 matrices with depth range 0..1.
    function mul(a, b) {
        var o = new Float32Array(16);
        for (var i = 0; i < 16; i++) for (var k = 0; k < 4; k++) o[i] += a[k * 4 + i % 4] * b[(i >> 2) * 4 + k];
        return o;
    }
    function unit(v) { var l = Math.hypot(v[0], v[1], v[2]); return [v[0] / l, v[1] / l, v[2] / l]; }
    function dot(a, b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    function look(e, up) {
        var z = unit(e), x = unit([up[1] * z[2] - up[2] * z[1], up[2] * z[0] - up[0] * z[2], up[0] * z[1] - up[1] * z[0]]);
        var y = [z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]];
        return [x[0], y[0], z[0], 0, x[1], y[1], z[1], 0, x[2], y[2], z[2], 0, -dot(x, e), -dot(y, e), -dot(z, e), 1];
    }

    // Icosphere subdivided `level` times: 20 * 4^level triangles.
    function sphere(level) {
        var t = (1 + Math.sqrt(5)) / 2, v = [], base = [-1, t, 0, 1, t, 0, -1, -t, 0, 1, -t, 0, 0, -1, t, 0, 1, t, 0, -1, -t, 0, 1, -t,
            t, 0, -1, t, 0, 1, -t, 0, -1, -t, 0, 1], f = [0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11, 1, 5, 9, 5, 11, 4, 11, 10, 2,
            10, 7, 6, 7, 1, 8, 3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9, 4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1];
        for (var i = 0; i < 36; i += 3) v.push.apply(v, unit(base.slice(i, i + 3)));
        function mid(cache, a, b) {
            var key = Math.min(a, b) + ':' + Math.max(a, b);
            if (cache[key] === undefined) {
                cache[key] = v.length / 3;
                v.push.apply(v, unit([v[a * 3] + v[b * 3], v[a * 3 + 1] + v[b * 3 + 1], v[a * 3 + 2] + v[b * 3 + 2]]));
            }
            return cache[key];
        }
        for (var l = 0; l < level; l++) {
            var next = [], cache = {};
            for (var k = 0; k < f.length; k += 3) {
                var a = f[k], b = f[k + 1], c = f[k + 2], ab = mid(cache, a, b), bc = mid(cache, b, c), ca = mid(cache, c, a);
                next.push(a, ab, ca, b, bc, ab, c, ca, bc, ab, bc, ca);
            }
            f = next;
        }
        return {vertices: new Float32Array(v), indices: new Uint16Array(f)};
    }

    function seed() {
        var data = new Float32Array(MAX * 8), x = 12345;
        function rnd() { x = x * 16807 % 2147483647; return x / 2147483647; }
        for (var i = 0; i < S.bodyCount; i++) data.set([(rnd() - 0.5) * 9, 1 + i * 0.06 + rnd() * 2, (rnd() - 0.5) * 9, 0.26 + rnd() * 0.14,
            (rnd() - 0.5) * 2, 0, (rnd() - 0.5) * 2, 0], i * 8);
        dev.queue.writeBuffer(bodies[0], 0, data); dev.queue.writeBuffer(bodies[1], 0, data);
        burst = false;
    }
    function useMesh() {
        var m = meshes[S.meshLevel] || (meshes[S.meshLevel] = sphere(S.meshLevel));
        if (vertices) { vertices.destroy(); indices.destroy(); }
        vertices = dev.createBuffer({size: m.vertices.byteLength, usage: U.VERTEX | U.COPY_DST});
        indices = dev.createBuffer({size: m.indices.byteLength, usage: U.INDEX | U.COPY_DST});
        dev.queue.writeBuffer(vertices, 0, m.vertices); dev.queue.writeBuffer(indices, 0, m.indices);
        dev.queue.writeBuffer(indirect, 0, new Uint32Array([m.indices.length, S.bodyCount, 0, 0, 0]));
    }
    S.load = function (n) { S.bodyCount = Math.max(1, Math.min(MAX, n | 0)); if (dev) { seed(); useMesh(); } label(); };
    S.detail = function (level) { S.meshLevel = Math.max(0, Math.min(4, level | 0)); if (dev) useMesh(); label(); };
    S.control = function (action) {
        if (action === 'pause') S.paused = !S.paused;
        else if (action === 'gravity') S.gravity = !S.gravity;
        else if (action === 'orbit') S.autoOrbit = !S.autoOrbit;
        else if (action === 'burst') burst = true;
        else if (action === 'reset' && dev) seed();
        else if (action === 'left' || action === 'right') yaw += action === 'left' ? -0.15 : 0.15;
        else if (action === 'up' || action === 'down') pitch = Math.max(0.05, Math.min(1.4, pitch + (action === 'up' ? 0.1 : -0.1)));
        label();
    };
    // Reads back bodies, the contact counter and the shadow map; sets auditResult when done.
    S.audit = function () {
        if (S.state !== 1) return;
        var n = S.bodyCount, e = dev.createCommandEncoder(), shadow = dev.createBuffer({size: SHADOW * SHADOW * 4, usage: U.MAP_READ | U.COPY_DST});
        e.copyTextureToBuffer({texture: shadowTex, aspect: 'depth-only'}, {buffer: shadow, bytesPerRow: SHADOW * 4}, [SHADOW, SHADOW]);
        dev.queue.submit([e.finish()]);
        Promise.all([C.read(dev, bodies[0], n * 32), C.read(dev, contacts, 4), shadow.mapAsync(GPUMapMode.READ)]).then(function (r) {
            var f = new Float32Array(r[0]), a = {valid: 0, checksum: 0, minFloor: Infinity, maxSpeed: 0,
                pairContacts: new Uint32Array(r[1])[0], shadowPixels: 0}, depth = new Float32Array(shadow.getMappedRange());
            for (var i = 0; i < n * 8; i += 8) {
                if (!f.subarray(i, i + 8).every(isFinite)) continue;
                a.valid++;
                a.checksum += f[i] * 1.3 + f[i + 1] * 1.7 + f[i + 2] * 1.1 + f[i + 4] * 0.5 + f[i + 5] * 0.3 + f[i + 6] * 0.7;
                a.minFloor = Math.min(a.minFloor, f[i + 1] - f[i + 3]);
                a.maxSpeed = Math.max(a.maxSpeed, Math.hypot(f[i + 4], f[i + 5], f[i + 6]));
            }
            for (var j = 0; j < depth.length; j++) if (depth[j] < 1) a.shadowPixels++;
            shadow.destroy();
            S.auditResult = a;
        }).catch(fail);
    };

    function build() {
        var fmt = navigator.gpu.getPreferredCanvasFormat(), T = GPUTextureUsage, V = GPUShaderStage.VERTEX, F = GPUShaderStage.FRAGMENT;
        canvas.width = Math.max(1, Math.round(canvas.clientWidth * devicePixelRatio));
        canvas.height = Math.max(1, Math.round(canvas.clientHeight * devicePixelRatio));
        depthTex = dev.createTexture({size: [canvas.width, canvas.height], format: 'depth24plus', usage: T.RENDER_ATTACHMENT});
        ctx = canvas.getContext('webgpu');
        ctx.configure({device: dev, format: fmt, alphaMode: 'opaque', colorSpace: S.colorSpace});
        bodies = [0, 1].map(function () { return dev.createBuffer({size: MAX * 32, usage: U.STORAGE | U.COPY_DST | U.COPY_SRC}); });
        params = dev.createBuffer({size: 16, usage: U.UNIFORM | U.COPY_DST});
        contacts = dev.createBuffer({size: 4, usage: U.STORAGE | U.COPY_SRC});
        camera = dev.createBuffer({size: 144, usage: U.UNIFORM | U.COPY_DST});
        indirect = dev.createBuffer({size: 20, usage: U.INDIRECT | U.COPY_DST});
        shadowTex = dev.createTexture({size: [SHADOW, SHADOW], format: 'depth32float', usage: T.RENDER_ATTACHMENT | T.TEXTURE_BINDING | T.COPY_SRC});
        var draw = dev.createShaderModule({code: DRAW});
        simulate = dev.createComputePipeline({layout: 'auto', compute: {module: dev.createShaderModule({code: SIM}), entryPoint: 'simulate'}});
        steps = [0, 1].map(function (k) {
            return dev.createBindGroup({layout: simulate.getBindGroupLayout(0), entries: [params, bodies[k], bodies[1 - k], contacts]
                .map(function (b, i) { return {binding: i, resource: {buffer: b}}; })});
        });
        var entries = [{binding: 0, visibility: V | F, buffer: {type: 'uniform'}}, {binding: 1, visibility: V, buffer: {type: 'read-only-storage'}}];
        var shadowLayout = dev.createBindGroupLayout({entries: entries});
        var drawLayout = dev.createBindGroupLayout({entries: entries.concat([{binding: 2, visibility: F, texture: {sampleType: 'depth'}},
            {binding: 3, visibility: F, sampler: {type: 'comparison'}}])});
        var shared = [{binding: 0, resource: {buffer: camera}}, {binding: 1, resource: {buffer: bodies[0]}}];
        depthBind = dev.createBindGroup({layout: shadowLayout, entries: shared});
        drawBind = dev.createBindGroup({layout: drawLayout, entries: shared.concat([{binding: 2, resource: shadowTex.createView()},
            {binding: 3, resource: dev.createSampler({compare: 'less', magFilter: 'linear', minFilter: 'linear'})}])});
        var mesh = [{arrayStride: 12, attributes: [{shaderLocation: 0, offset: 0, format: 'float32x3'}]}];
        function pipe(layout, vertex, buffers, depthFormat, fragment) {
            return dev.createRenderPipeline({layout: dev.createPipelineLayout({bindGroupLayouts: [layout]}),
                vertex: {module: draw, entryPoint: vertex, buffers: buffers}, primitive: {topology: 'triangle-list', cullMode: 'none'},
                fragment: fragment ? {module: draw, entryPoint: 'shade', targets: [{format: fmt}]} : undefined,
                depthStencil: {format: depthFormat, depthWriteEnabled: true, depthCompare: 'less'}});
        }
        depthPipe = pipe(shadowLayout, 'depth', mesh, 'depth32float', false);
        bodyPipe = pipe(drawLayout, 'body', mesh, 'depth24plus', true);
        groundPipe = pipe(drawLayout, 'ground', [], 'depth24plus', true);
        seed(); useMesh();
    }

    function frame() {
        requestAnimationFrame(frame);
        if (S.state !== 1) return;
        var w = canvas.width, h = canvas.height;
        if (S.autoOrbit) yaw += 0.004;
        // The camera orbits (0, 1, 0) (look() aims at the origin, then shifts up); the light is an
        // orthographic view down ldir.
        var ldir = unit([-0.4, -1, -0.3]), f = 1 / Math.tan(0.45), cam = new Float32Array(36);
        var view = look([dist * Math.cos(pitch) * Math.sin(yaw), dist * Math.sin(pitch), dist * Math.cos(pitch) * Math.cos(yaw)], [0, 1, 0]);
        view[12] -= view[4]; view[13] -= view[5]; view[14] -= view[6];
        cam.set(mul([f * h / w, 0, 0, 0, 0, f, 0, 0, 0, 0, 100 / (0.1 - 100), -1, 0, 0, 10 / (0.1 - 100), 0], view));
        cam.set(mul([1 / 9, 0, 0, 0, 0, 1 / 9, 0, 0, 0, 0, -1 / 39, 0, 0, 0, -1 / 39, 1], look([-ldir[0] * 20, -ldir[1] * 20, -ldir[2] * 20], [0, 0, 1])), 16);
        cam.set(ldir, 32);
        dev.queue.writeBuffer(camera, 0, cam);
        var enc = dev.createCommandEncoder();
        if (!S.paused) {
            dev.queue.writeBuffer(params, 0, new Float32Array([S.bodyCount, 1 / 240, S.gravity ? 1 : 0, burst ? 0.25 : 0]));
            var cp = enc.beginComputePass();
            cp.setPipeline(simulate);
            for (var k = 0; k < 4; k++) { cp.setBindGroup(0, steps[k & 1]); cp.dispatchWorkgroups(Math.ceil(S.bodyCount / 64)); }
            cp.end();
            S.steps += 4; burst = false;
        }
        var sp = enc.beginRenderPass({colorAttachments: [], depthStencilAttachment: {view: shadowTex.createView(),
            depthClearValue: 1, depthLoadOp: 'clear', depthStoreOp: 'store'}});
        if (S.shadows) {
            sp.setPipeline(depthPipe); sp.setBindGroup(0, depthBind);
            sp.setVertexBuffer(0, vertices); sp.setIndexBuffer(indices, 'uint16'); sp.drawIndexedIndirect(indirect, 0);
        }
        sp.end();
        var mp = enc.beginRenderPass({colorAttachments: [{view: ctx.getCurrentTexture().createView(), loadOp: 'clear', storeOp: 'store',
            clearValue: [0.04, 0.06, 0.09, 1]}], depthStencilAttachment: {view: depthTex.createView(), depthClearValue: 1,
            depthLoadOp: 'clear', depthStoreOp: 'discard'}});
        mp.setBindGroup(0, drawBind);
        mp.setPipeline(groundPipe); mp.draw(6);
        mp.setPipeline(bodyPipe); mp.setVertexBuffer(0, vertices); mp.setIndexBuffer(indices, 'uint16'); mp.drawIndexedIndirect(indirect, 0);
        mp.end();
        dev.queue.submit([enc.finish()]);
        S.frames++;
    }

    // Each check's result object (with `passed`) lands in the field the showcase reads.
    var CHECKS = {override: 'standards', indirect: 'indirectStandards', layout: 'layoutStandards', async: 'asyncStandards',
        diagnostic: 'diagnosticStandards'};
    function check(names) {
        if (!names.length) return Promise.resolve();
        return Promise.resolve(names[0]).then(function (name) {
            if (!C[name]) throw new Error(name + '-checks.js did not load');
            return C[name](dev);
        }).catch(function (e) { return {passed: false, error: String(e && e.message || e)}; }).then(function (r) {
            S[CHECKS[names[0]]] = r; return check(names.slice(1));
        });
    }

    addEventListener('cbn.showcase-control', function (e) { S.control(e.detail && e.detail.action); });
    ['pause', 'burst', 'gravity', 'orbit', 'reset'].forEach(function (id) {
        document.getElementById(id).addEventListener('click', function () { S.control(id); });
    });
    document.getElementById('exit').addEventListener('click', function () { send('lab.close', {}); });
    // CbnGpuDevTools takes keys as text after a left press until the page says what has focus.
    document.addEventListener('mouseup', function () {
        drag = null;
        var a = document.activeElement;
        send('dev.inputFocus', {editable: !!a && (a.tagName === 'INPUT' || a.tagName === 'TEXTAREA' || a.isContentEditable === true)});
    });
    canvas.addEventListener('mousedown', function (e) { drag = [e.clientX, e.clientY]; });
    document.addEventListener('mousemove', function (e) {
        if (!drag) return;
        yaw += (e.clientX - drag[0]) * 0.01; pitch = Math.max(0.05, Math.min(1.4, pitch + (e.clientY - drag[1]) * 0.01));
        drag = [e.clientX, e.clientY];
    });
    canvas.addEventListener('wheel', function (e) { dist = Math.max(6, Math.min(40, dist + e.deltaY * 0.01)); });

    if (!navigator.gpu) return fail('WebGPU unavailable: navigator.gpu is missing');
    navigator.gpu.requestAdapter().then(function (a) {
        if (!a) throw new Error('WebGPU unavailable: no adapter');
        return a.requestDevice();
    }).then(function (d) {
        dev = d;
        d.lost.then(function (i) { fail('GPU device lost: ' + i.message); });
        d.addEventListener('uncapturederror', function (e) { fail(e.error); });
        build();
        return check(Object.keys(CHECKS));
    }).then(function () {
        if (S.state !== 0) return;
        S.initialized = true; S.state = 1; label();
        requestAnimationFrame(frame);
    }).catch(fail);
})();
