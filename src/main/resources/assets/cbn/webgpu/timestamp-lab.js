// Timestamp lab: window.cbnGpuTest is what CbnGpuDevTools polls (state 1; profiles > 0 when
// the adapter supports timestamp queries).
(function () {
    if (window.cbnGpuTest) return;
    var T = window.cbnGpuTest = {state: 0, error: '', supported: false, profiles: 0, results: []}, status = document.getElementById('status'), dev;
    function fail(e) { T.state = -1; T.error = String(e && e.message || e); status.textContent = 'Error: ' + T.error; }
    function measure() {
        if (!T.supported) return Promise.resolve();
        return window.cbnTimestampProfiles(dev).then(function (list) {
            T.results = list; T.profiles = list.length;
            document.getElementById('results').textContent = list.map(function (p) { return p.name + ': ' + (p.ns / 1000).toFixed(1) + ' µs'; }).join('\n');
        });
    }
    document.getElementById('close').onclick = function () { if (window.NativeUI) NativeUI.send('lab.close', {}); };
    document.getElementById('again').onclick = function () { if (dev) measure().catch(fail); };
    if (!navigator.gpu) return fail('WebGPU unavailable: navigator.gpu is missing');
    navigator.gpu.requestAdapter().then(function (a) {
        if (!a) throw new Error('WebGPU unavailable: no adapter');
        T.supported = a.features.has('timestamp-query');
        return a.requestDevice({requiredFeatures: T.supported ? ['timestamp-query'] : []});
    }).then(function (d) {
        dev = d;
        d.addEventListener('uncapturederror', function (e) { fail(e.error); });
        return measure();
    }).then(function () {
        if (T.state === 0) { T.state = 1; status.textContent = T.supported ? T.profiles + ' pass timings measured' : 'This adapter has no timestamp-query feature'; }
    }).catch(fail);
})();
