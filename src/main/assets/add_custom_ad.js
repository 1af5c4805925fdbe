// Marks the element under a long press as an ad. Called as addCustomAdBlockRule(target, type, y):
// target is the image or link URL from the hit test, y the touch position in page pixels.
// The selector is sent to customAdblock.addCustomRule URI-encoded (no quotes, commas or brackets
// left), so the stored rules, joined by commas, can be handed back to hideAd inside '[...]'.
function addCustomAdBlockRule(target, type, y) {
    var found = null;
    var best = -1;
    var nodes = document.querySelectorAll('img,a,iframe');
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i];
        var src = node.getAttribute('src') || node.getAttribute('href');
        if (!src || (node.src !== target && node.href !== target && src !== target)) {
            continue;
        }
        var rect = node.getBoundingClientRect();
        var distance = Math.abs(rect.top + window.pageYOffset - y / (window.devicePixelRatio || 1));
        if (best < 0 || distance < best) {
            best = distance;
            found = node;
        }
    }
    if (!found) {
        customAdblock.warn();
        return;
    }
    var attr = found.getAttribute('src') ? 'src' : 'href';
    var selector = found.tagName.toLowerCase() + '[' + attr + '="' + found.getAttribute(attr).replace(/"/g, '\\"') + '"]';
    found.style.display = 'none';
    customAdblock.addCustomRule(location.href, encodeURIComponent(selector).replace(/'/g, '%27'));
}
