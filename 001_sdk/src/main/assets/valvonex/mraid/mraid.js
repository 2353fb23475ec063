// The MRAID container of the SDK's web ads. window.mraid is what a creative calls: each call is handed to
// the SDK's ValvonexMraidJsBridge. valvonex.sdk holds the hooks that the SDK calls to tell the creative
// what happened to the ad (MraidFacade).
(function () {
  var bridge = window.ValvonexMraidJsBridge;
  var pending = (window.mraid && window.mraid._queue) || [];
  var listeners = {};
  var state = 'loading';
  var placementType = 'inline';
  var viewable = false;
  var layoutRules = {};
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  var resizeProperties = null;
  var orientationProperties = { allowOrientationChange: true, forceOrientation: 'none' };

  function parse(json) {
    try {
      return JSON.parse(json);
    } catch (e) {
      return null;
    }
  }

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (listener) {
      try {
        listener.apply(null, args);
      } catch (e) {
        // a listener's fault stays with the creative
      }
    });
  }

  function error(message, action) {
    fire('error', message, action);
  }

  function setState(newState) {
    if (state !== newState) {
      state = newState;
      fire('stateChange', state);
    }
  }

  function currentPosition() {
    return parse(bridge.getCurrentPosition()) || { x: 0, y: 0, width: 0, height: 0 };
  }

  function fireSizeChange() {
    var position = currentPosition();
    fire('sizeChange', position.width, position.height);
  }

  var mraid = {
    getVersion: function () { return '3.0'; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      if (!listener) {
        delete listeners[event];
      } else if (listeners[event]) {
        listeners[event] = listeners[event].filter(function (l) { return l !== listener; });
      }
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    open: function (url) {
      if (bridge.hasRecentUserInteraction()) {
        bridge.openUrl(url);
      } else {
        error('open() needs a user interaction', 'open');
      }
    },
    playVideo: function (url) {
      mraid.open(url);
    },
    close: function () {
      if (state === 'expanded') {
        bridge.collapseExpandedAd();
      } else if (state === 'resized') {
        bridge.collapseResizedAd();
      } else if (state === 'default') {
        bridge.dismissAd();
      }
    },
    unload: function () {
      if (state === 'loading') {
        bridge.failAd();
      } else if (state === 'expanded') {
        bridge.dismissExpandedAd();
      } else {
        bridge.dismissAd();
      }
    },
    expand: function (url) {
      if (placementType !== 'inline' || (state !== 'default' && state !== 'resized')) {
        error('expand() is not allowed in state ' + state, 'expand');
        return;
      }
      var maxSize = mraid.getMaxSize();
      var width = expandProperties.width > 0 ? expandProperties.width : maxSize.width;
      var height = expandProperties.height > 0 ? expandProperties.height : maxSize.height;
      bridge.expandAd(url || '', width, height, !!expandProperties.useCustomClose,
          !!orientationProperties.allowOrientationChange, orientationProperties.forceOrientation);
    },
    useCustomClose: function (useCustomClose) {
      expandProperties.useCustomClose = !!useCustomClose;
    },
    getExpandProperties: function () {
      return expandProperties;
    },
    setExpandProperties: function (properties) {
      for (var key in properties) {
        expandProperties[key] = properties[key];
      }
    },
    resize: function () {
      if (placementType !== 'inline' || (state !== 'default' && state !== 'resized')) {
        error('resize() is not allowed in state ' + state, 'resize');
        return;
      }
      if (!resizeProperties) {
        error('resize properties are not set', 'resize');
        return;
      }
      var closePosition = resizeProperties.customClosePosition || 'top-right';
      var horizontal = closePosition.indexOf('left') >= 0 ? layoutRules.ALIGN_PARENT_LEFT
          : closePosition.indexOf('right') >= 0 ? layoutRules.ALIGN_PARENT_RIGHT : layoutRules.CENTER_HORIZONTAL;
      var vertical = closePosition.indexOf('top') === 0 ? layoutRules.ALIGN_PARENT_TOP
          : closePosition.indexOf('bottom') === 0 ? layoutRules.ALIGN_PARENT_BOTTOM : layoutRules.CENTER_VERTICAL;
      bridge.resizeAd(defaultPosition.x + (resizeProperties.offsetX || 0), defaultPosition.y + (resizeProperties.offsetY || 0),
          resizeProperties.width, resizeProperties.height, horizontal, vertical);
    },
    getResizeProperties: function () {
      return resizeProperties;
    },
    setResizeProperties: function (properties) {
      if (!properties || !(properties.width >= 50) || !(properties.height >= 50)) {
        error('resize properties need a width and height of at least 50', 'setResizeProperties');
        return;
      }
      resizeProperties = properties;
    },
    getOrientationProperties: function () {
      return orientationProperties;
    },
    setOrientationProperties: function (properties) {
      for (var key in properties) {
        orientationProperties[key] = properties[key];
      }
      bridge.setOrientationRules(!!orientationProperties.allowOrientationChange, orientationProperties.forceOrientation);
    },
    getCurrentPosition: currentPosition,
    getDefaultPosition: function () { return defaultPosition; },
    getMaxSize: function () { return parse(bridge.getMaxSize()) || { width: 0, height: 0 }; },
    getScreenSize: function () { return parse(bridge.getScreenSize()) || { width: 0, height: 0 }; },
    getLocation: function () { return parse(bridge.getLocation()) || -1; },
    supports: function (feature) { return bridge.supports(feature); },
    storePicture: function (url) {
      if (!bridge.supports('storePicture')) {
        error('storePicture is not supported', 'storePicture');
      } else if (!bridge.requestUserPermission('Save picture', 'Save this picture to your photos?')) {
        error('the user did not allow storePicture', 'storePicture');
      } else if (!bridge.storePicture(url)) {
        error('the picture could not be stored', 'storePicture');
      }
    },
    createCalendarEvent: function (event) {
      var uri = 'content://com.android.calendar/events';
      var start = new Date(event.start).getTime();
      var end = event.end ? new Date(event.end).getTime() : start + 3600000;
      var extras = {
        title: { type: 'String', value: event.description || '' },
        description: { type: 'String', value: event.summary || '' },
        eventLocation: { type: 'String', value: event.location || '' },
        beginTime: { type: 'Long', value: start },
        endTime: { type: 'Long', value: end }
      };
      var id = bridge.startActivity('android.intent.action.INSERT', uri, JSON.stringify(extras));
      if (!id) {
        error('the calendar event was not saved', 'createCalendarEvent');
        return;
      }
      bridge.updateContentResolver(uri, '_id=' + id, JSON.stringify({
        dtstart: { type: 'Long', value: start },
        dtend: { type: 'Long', value: end }
      }));
    }
  };

  window.MRAID_ENV = {
    version: '3.0',
    sdk: 'valvonex',
    sdkVersion: bridge.getSdkVersion(),
    appId: bridge.getAppId(),
    ifa: bridge.getAdid(),
    limitAdTracking: bridge.getLimitAdTracking(),
    coppa: bridge.getCoppa() === 'true'
  };

  window.valvonex = window.valvonex || {};
  window.valvonex.sdk = {
    init: function (typeName, rules) {
      placementType = typeName === 'INTERSTITIAL' ? 'interstitial' : 'inline';
      layoutRules = rules;
    },
    onHostReady: function (position) {
      defaultPosition = position;
      if (state === 'loading') {
        setState('default');
        fire('ready');
      }
    },
    onExposureUpdated: function (x, y, width, height) {
      var position = currentPosition();
      var area = position.width * position.height;
      var percentage = area > 0 ? Math.min(100, 100 * width * height / area) : 0;
      if (viewable !== percentage > 0) {
        viewable = percentage > 0;
        fire('viewableChange', viewable);
      }
      fire('exposureChange', percentage, percentage > 0 ? { x: x, y: y, width: width, height: height } : null, null);
    },
    onVolumeChanged: function (volumePercent) {
      fire('audioVolumeChange', volumePercent);
    },
    onAdExpanded: function () {
      setState('expanded');
      fireSizeChange();
    },
    onAdCollapsed: function () {
      setState('default');
      fireSizeChange();
    },
    onAdResized: function () {
      setState('resized');
      fireSizeChange();
    },
    onAdDismissed: function () {
      setState('hidden');
    },
    onAdFailedToExpand: function (reason) {
      error(reason, 'expand');
    },
    onAdSizeChangedDueToDeviceRotation: function () {
      fireSizeChange();
    }
  };

  window.mraid = mraid;
  pending.forEach(function (call) {
    mraid[call[0]].apply(mraid, call[1]);
  });
})();
