// Tells the app whether the pager may take a sideways swipe: not while the page itself can still
// scroll sideways. Called by AppStudioWebView when the page comes on and goes off screen.
(function () {
    var timer = null, last = null;

    function appCanScroll() {
        var width = document.documentElement.scrollWidth, x = window.pageXOffset;
        return width <= window.innerWidth || x <= 0 || x + window.innerWidth >= width;
    }

    function poll() {
        var canScroll = appCanScroll();
        if (canScroll !== last) {
            last = canScroll;
            window.javascriptHandler.notifyAppCanScroll(canScroll);
        }
    }

    window.beginPollingScrollState = function () {
        if (timer === null) {
            last = null;
            poll();
            timer = setInterval(poll, 250);
        }
    };

    window.stopPollingScrollState = function () {
        if (timer !== null) {
            clearInterval(timer);
            timer = null;
        }
    };
})();
