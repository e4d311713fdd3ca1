// cbn.sound(alias) asks the host to play one of its UI sound cues through the ui.sound callback;
// false when the host grants no sounds.
(function () {
    var cbn = window.cbn = window.cbn || {};
    if (cbn.sound) return;
    cbn.sound = function (alias) {
        return NativeUI.send('ui.sound', String(alias));
    };
})();
