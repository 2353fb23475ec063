// Runs before mraid.js arrives: a creative's early mraid calls are queued here and replayed by mraid.js.
(function () {
  window.valvonex = window.valvonex || {};
  if (window.mraid) {
    return;
  }
  var queue = [];
  var mraid = {
    _queue: queue,
    getVersion: function () { return '3.0'; },
    getState: function () { return 'loading'; },
    isViewable: function () { return false; }
  };
  ['addEventListener', 'removeEventListener', 'open', 'close', 'unload', 'expand', 'resize', 'playVideo',
   'storePicture', 'createCalendarEvent', 'useCustomClose', 'setExpandProperties', 'setResizeProperties',
   'setOrientationProperties'].forEach(function (name) {
    mraid[name] = function () { queue.push([name, arguments]); };
  });
  window.mraid = mraid;
})();
