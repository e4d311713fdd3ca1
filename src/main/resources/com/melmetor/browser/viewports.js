// Native viewports: the host grants names with __cbnNativeViewports([[name, generation], ...]) and
// gets back one line per granted element showing on screen, 26 tab-separated fields: name,
// generation, the element's box and its visible part (x, y, width, height each, CSS pixels),
// opacity, corner radius, then what it shows: kind (item, block, entity or "" for nothing), source,
// yaw, pitch, spin (1/0), render (3d, inventory, sprite), block state, NBT (URI-encoded), model,
// pose, parts, sprite, profile and roll.
//
// The page marks an element with data-viewport="name" and describes its display with data-kind,
// data-source, data-yaw, data-pitch, data-spin, data-render, data-block-state, data-nbt,
// data-model, data-pose, data-parts, data-sprite, data-profile and data-roll. Unset options are
// sent as "", "auto", "standing", "all", "body", "" and 0.
(function () {
    if (window.__cbnNativeViewports) return;
    function attr(element, name, fallback) {
        var value = element.getAttribute('data-' + name);
        return (value === null ? fallback : value).replace(/[\t\r\n]/g, ' ');
    }
    function number(element, name) {
        var value = parseFloat(element.getAttribute('data-' + name));
        return isFinite(value) ? value : 0;
    }
    function place(name, generation, element) {
        var style = getComputedStyle(element);
        if (style.display === 'none' || style.visibility === 'hidden') return null;
        var box = element.getBoundingClientRect();
        var left = Math.max(box.left, 0), top = Math.max(box.top, 0);
        var right = Math.min(box.right, window.innerWidth), bottom = Math.min(box.bottom, window.innerHeight);
        var opacity = 1;
        // Ancestors that clip their overflow narrow the visible part (the root's and body's clip
        // the window, done above); their opacity multiplies.
        for (var node = element; node && node.nodeType === 1; node = node.parentNode) {
            var own = getComputedStyle(node), alpha = parseFloat(own.opacity);
            if (isFinite(alpha)) opacity *= Math.max(0, Math.min(1, alpha));
            if (node !== element && node !== document.body && node !== document.documentElement
                    && own.overflow && own.overflow !== 'visible') {
                var clip = node.getBoundingClientRect();
                left = Math.max(left, clip.left); top = Math.max(top, clip.top);
                right = Math.min(right, clip.right); bottom = Math.min(bottom, clip.bottom);
            }
        }
        var values = [box.left, box.top, box.width, box.height, left, top, right - left, bottom - top];
        if (box.width <= 0 || box.height <= 0 || right <= left || bottom <= top) return null;
        for (var i = 0; i < values.length; i++) if (!isFinite(values[i]) || Math.abs(values[i]) > 16384) return null;
        var radius = parseFloat(style.borderTopLeftRadius);
        if (/%$/.test(style.borderTopLeftRadius)) radius = radius / 100 * Math.min(box.width, box.height);
        radius = isFinite(radius) ? Math.max(0, Math.min(radius, Math.min(box.width, box.height) / 2)) : 0;
        return [name, generation].concat(values, [opacity, radius,
            attr(element, 'kind', ''), attr(element, 'source', ''), number(element, 'yaw'),
            number(element, 'pitch'), attr(element, 'spin', '') === 'true' || attr(element, 'spin', '') === '1' ? 1 : 0,
            attr(element, 'render', '3d'), attr(element, 'block-state', ''),
            encodeURIComponent(element.getAttribute('data-nbt') || ''), attr(element, 'model', 'auto'),
            attr(element, 'pose', 'standing'), attr(element, 'parts', 'all'), attr(element, 'sprite', 'body'),
            attr(element, 'profile', ''), number(element, 'roll')]).join('\t');
    }
    window.__cbnNativeViewports = function (grants) {
        var lines = [], elements = document.querySelectorAll('[data-viewport]');
        for (var i = 0; i < grants.length; i++) {
            for (var j = 0; j < elements.length; j++) {
                if (elements[j].getAttribute('data-viewport') !== grants[i][0]) continue;
                var line = place(grants[i][0], grants[i][1], elements[j]);
                if (line) lines.push(line);
                break;
            }
        }
        return lines.join('\n');
    };
})();
