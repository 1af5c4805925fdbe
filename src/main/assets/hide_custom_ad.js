// Hides the elements of the site's custom rules and reports how many were hidden. The rules come
// as '[rule1,rule2]', each rule a URI-encoded selector (see add_custom_ad.js).
function hideAd(list) {
    var rules = String(list).replace(/^\[|\]$/g, '').split(',');
    var count = 0;
    for (var i = 0; i < rules.length; i++) {
        if (!rules[i]) {
            continue;
        }
        var nodes = document.querySelectorAll(decodeURIComponent(rules[i]));
        for (var j = 0; j < nodes.length; j++) {
            if (nodes[j].style.display !== 'none') {
                nodes[j].style.display = 'none';
                count++;
            }
        }
    }
    customAdblock.onCustomAdBlocked(location.href, count);
}
