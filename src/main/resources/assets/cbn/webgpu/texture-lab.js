// Texture lab: window.cbnGpuTest is what CbnGpuDevTools polls (state 1 ready, -1 error).
(function () {
    if (window.cbnGpuTest) return;
    var T = window.cbnGpuTest = {state: 0, error: '', results: []}, status = document.getElementById('status');
    function fail(e) { T.state = -1; T.error = String(e && e.message || e); status.textContent = 'Error: ' + T.error; }
    document.getElementById('close').onclick = function () { if (window.NativeUI) NativeUI.send('lab.close', {}); };
    if (!navigator.gpu) return fail('WebGPU unavailable: navigator.gpu is missing');
    navigator.gpu.requestAdapter().then(function (a) {
        if (!a) throw new Error('WebGPU unavailable: no adapter');
        return a.requestDevice();
    }).then(function (d) {
        d.addEventListener('uncapturederror', function (e) { fail(e.error); });
        return window.cbnFormatTransfers(d);
    }).then(function (results) {
        var bad = results.filter(function (r) { return !r.passed; }).map(function (r) { return r.format; });
        T.results = results;
        document.getElementById('results').textContent = results.map(function (r) { return (r.passed ? 'ok    ' : 'FAIL  ') + r.format; }).join('\n');
        if (bad.length) throw new Error('Format transfer mismatch: ' + bad.join(', '));
        if (T.state === 0) { T.state = 1; status.textContent = results.length + ' formats round-trip unchanged'; }
    }).catch(fail);
})();
