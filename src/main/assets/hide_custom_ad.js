// Hides the elements of the site's custom rules and reports how many were hidden.
function hideAd(selectors) {
    var count = 0;
    for (var i = 0; i < selectors.length; i++) {
        var nodes = document.querySelectorAll(selectors[i]);
        for (var j = 0; j < nodes.length; j++) {
            if (nodes[j].style.display !== 'none') {
                nodes[j].style.display = 'none';
                count++;
            }
        }
    }
    customAdblock.onCustomAdBlocked(location.href, count);
}
