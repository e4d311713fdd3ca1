// Stencil lab: window.cbnGpuTest is what CbnGpuDevTools polls (state 1 with visibleSamples > 0).
(function () {
    if (window.cbnGpuTest) return;
    var T = window.cbnGpuTest = {state: 0, error: '', visibleSamples: 0, maskedSamples: 0}, status = document.getElementById('status');
    function fail(e) { T.state = -1; T.error = String(e && e.message || e); status.textContent = 'Error: ' + T.error; }
    document.getElementById('close').onclick = function () { if (window.NativeUI) NativeUI.send('lab.close', {}); };
    if (!navigator.gpu) return fail('WebGPU unavailable: navigator.gpu is missing');
    navigator.gpu.requestAdapter().then(function (a) {
        if (!a) throw new Error('WebGPU unavailable: no adapter');
        return a.requestDevice();
    }).then(function (d) {
        d.addEventListener('uncapturederror', function (e) { fail(e.error); });
        return window.cbnStencilChecks(d);
    }).then(function (r) {
        T.visibleSamples = r.visibleSamples; T.maskedSamples = r.maskedSamples;
        document.getElementById('results').textContent = 'stencil = 1: ' + r.visibleSamples + ' samples\nstencil = 2: ' + r.maskedSamples + ' samples';
        if (!(r.visibleSamples > 0 && r.maskedSamples === 0)) throw new Error('Stencil mask and occlusion query disagree');
        if (T.state === 0) { T.state = 1; status.textContent = 'Stencil masking and occlusion queries agree'; }
    }).catch(fail);
})();
