// WGSL diagnostics: an error after non-ASCII text (a surrogate pair included) is reported at its
// line, and its offset/length (UTF-16 units) select exactly the faulty identifier.
(function () {
    var C = window.cbnLabChecks = window.cbnLabChecks || {};
    if (C.diagnostic) return;
    C.diagnostic = function (d) {
        var src = '// Unicode: \u00e9 \u2014 \u2713\nfn f() -> f32 { /* \ud83d\ude00 \u00fc */ return zz; }\n';
        d.pushErrorScope('validation');
        var m = d.createShaderModule({code: src});
        return m.getCompilationInfo().then(function (info) {
            return d.popErrorScope().then(function () {
                var line = src.split('\n')[1], e = null;
                for (var i = 0; i < info.messages.length; i++) if (info.messages[i].type === 'error') { e = info.messages[i]; break; }
                if (!e) return {passed: false, error: 'No WGSL error reported'};
                return {passed: e.lineNum === 2 && e.linePos === line.indexOf('zz') + 1 && src.substr(e.offset, e.length) === 'zz',
                    lineNum: e.lineNum, linePos: e.linePos, offset: e.offset, length: e.length, message: e.message};
            });
        });
    };
})();
