window.omidSessionClientReady = true;
