// Texture slots the host uploads pixels into: __cbnTexturePermissions([[name, key], ...]) replaces
// them. The page finds a slot's key by its name in cbn.textures; a 'cbn.textures' window event
// follows each change.
(function () {
    if (window.__cbnTexturePermissions) return;
    var cbn = window.cbn = window.cbn || {};
    cbn.textures = {};
    window.__cbnTexturePermissions = function (list) {
        var textures = {};
        for (var i = 0; i < list.length; i++) textures[list[i][0]] = list[i][1];
        cbn.textures = textures;
        window.dispatchEvent(new CustomEvent('cbn.textures', {detail: textures}));
    };
})();
