// Hands the page's <video> elements to the app's native player: each is defined once with
// javascriptHandler.videoDefinition(json, id, x, y), and playing it asks the app to play it with
// javascriptHandler.playVideo(id, left, top, width, height), in page pixels.
(function () {
    function place(video) {
        var r = video.getBoundingClientRect();
        return [Math.round(r.left + window.pageXOffset), Math.round(r.top + window.pageYOffset),
                Math.round(r.width), Math.round(r.height)];
    }

    var videos = document.getElementsByTagName('video');
    for (var i = 0; i < videos.length; i++) {
        (function (video, id) {
            var sourceElement = video.querySelector('source');
            var source = video.getAttribute('src') || (sourceElement ? sourceElement.getAttribute('src') : null);
            var p = place(video);
            var autoplay = video.hasAttribute('autoplay');
            video.removeAttribute('autoplay');
            video.pause();
            window.javascriptHandler.videoDefinition(JSON.stringify({src: source, width: p[2], height: p[3], autoplay: autoplay}),
                    id, String(p[0]), String(p[1]));
            video.addEventListener('play', function () {
                video.pause();
                var q = place(video);
                window.javascriptHandler.playVideo(id, String(q[0]), String(q[1]), String(q[2]), String(q[3]));
            }, false);
        })(videos[i], videos[i].id || 'video' + i);
    }
})();
