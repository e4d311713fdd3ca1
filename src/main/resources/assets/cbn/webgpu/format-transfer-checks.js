// Each format: writeTexture, copy texture to texture, copy texture to buffer; the bytes must
// come back unchanged. Byte values stay below 60 so float formats hold no NaN patterns.
(function () {
    if (window.cbnFormatTransfers) return;
    var FORMATS = {r8unorm: 1, rg8unorm: 2, rgba8unorm: 4, bgra8unorm: 4, rgba8uint: 4, r16uint: 2, rgba16float: 8,
        r32float: 4, rg32float: 8, rgba32float: 16, rgb10a2unorm: 4};
    window.cbnFormatTransfers = function (d) {
        var T = GPUTextureUsage, names = Object.keys(FORMATS);
        return Promise.all(names.map(function (format) {
            var bpp = FORMATS[format], data = new Uint8Array(bpp * 16), usage = T.COPY_SRC | T.COPY_DST;
            for (var i = 0; i < data.length; i++) data[i] = (i * 7 + bpp) % 60;
            var a = d.createTexture({size: [4, 4], format: format, usage: usage}), b = d.createTexture({size: [4, 4], format: format, usage: usage});
            var out = d.createBuffer({size: 256 * 4, usage: GPUBufferUsage.MAP_READ | GPUBufferUsage.COPY_DST});
            d.queue.writeTexture({texture: a}, data, {bytesPerRow: bpp * 4, rowsPerImage: 4}, [4, 4]);
            var e = d.createCommandEncoder();
            e.copyTextureToTexture({texture: a}, {texture: b}, [4, 4]);
            e.copyTextureToBuffer({texture: b}, {buffer: out, bytesPerRow: 256, rowsPerImage: 4}, [4, 4]);
            d.queue.submit([e.finish()]);
            return out.mapAsync(GPUMapMode.READ).then(function () {
                var got = new Uint8Array(out.getMappedRange()), same = true;
                for (var k = 0; k < data.length; k++) if (got[Math.floor(k / (bpp * 4)) * 256 + k % (bpp * 4)] !== data[k]) same = false;
                out.destroy(); a.destroy(); b.destroy();
                return {format: format, passed: same};
            });
        }));
    };
})();
