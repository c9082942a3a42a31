// Page script of the sample issues (content server stand-in): the functions the reader calls on a page.
var PR = {
    // Replaced by the reader's injected bridge (window.javascriptHandler.handleNotification).
    notifyApp: function (str) {},
    // Declared page features, e.g. {"android_ha": true}; none here.
    features: null,
    Bridge: {
        animateToElement: function (id) {
            var el = document.getElementById(id);
            if (el) el.scrollIntoView(true);
        }
    }
};

function isOnline(online) {
    document.body.className = online ? '' : 'offline';
}

function onScreen() {
    var media = document.querySelectorAll('[data-autoplay]');
    for (var i = 0; i < media.length; i++) media[i].play();
}

function offScreen() {
    var media = document.querySelectorAll('audio, video');
    for (var i = 0; i < media.length; i++) media[i].pause();
}

function getPrFeatures() {
    PR.notifyApp('features://' + (PR.features ? encodeURIComponent(JSON.stringify(PR.features)) : 'none'));
}

// Drops the element a page may hold only to force its first layout.
function removeDocumentJigger() {
    var jigger = document.getElementById('jigger');
    if (jigger) jigger.parentNode.removeChild(jigger);
}

// State: {"inputId": checked, ...}, saved through savestate:// whenever a checkbox changes.
function loadPageState(state) {
    var saved = state ? JSON.parse(state) : {};
    for (var id in saved) {
        var el = document.getElementById(id);
        if (el) el.checked = saved[id];
    }
}

function savePageState() {
    var state = {}, boxes = document.querySelectorAll('input[type=checkbox]');
    for (var i = 0; i < boxes.length; i++) state[boxes[i].id] = boxes[i].checked;
    PR.notifyApp('savestate://' + encodeURIComponent(JSON.stringify(state)));
}

function highlightAll(term) {
    unhighlightAll(term);
    term = term.replace(/^"|"$/g, '').toLowerCase();
    if (!term) return;
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i], at;
        while ((at = node.nodeValue.toLowerCase().indexOf(term)) !== -1) {
            var match = node.splitText(at);
            node = match.splitText(term.length);
            var mark = document.createElement('span');
            mark.className = 'pr-highlight';
            mark.style.backgroundColor = 'yellow';
            match.parentNode.replaceChild(mark, match);
            mark.appendChild(match);
        }
    }
}

function unhighlightAll(term) {
    var marks = document.querySelectorAll('span.pr-highlight');
    for (var i = 0; i < marks.length; i++) {
        var parent = marks[i].parentNode;
        parent.replaceChild(marks[i].firstChild, marks[i]);
        parent.normalize();
    }
}
