// For paged pages (a stack of screen-high sections): a vertical swipe scrolls, animated, to the
// next section (up = true) or the previous one.
var PageStackHelper = {
    animateToScroll: function (up) {
        var height = window.innerHeight, from = window.pageYOffset;
        var last = Math.max(0, Math.ceil(document.documentElement.scrollHeight / height) - 1);
        var section = Math.min(Math.max(Math.round(from / height) + (up ? 1 : -1), 0), last);
        var to = section * height, start = null;

        function step(time) {
            if (start === null) {
                start = time;
            }
            var done = Math.min(1, (time - start) / 300);
            window.scrollTo(window.pageXOffset, from + (to - from) * done);
            if (done < 1) {
                window.requestAnimationFrame(step);
            }
        }
        window.requestAnimationFrame(step);
    }
};
