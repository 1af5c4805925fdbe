javascript:(function(){
var bridge=window.__injectionJavaScriptObject___;
if(!bridge||!bridge.isPrefetch()){return;}
var head=document.head||document.getElementsByTagName('head')[0];
if(!head){return;}
function bare(a){return a.hash?a.href.slice(0,a.href.length-a.hash.length):a.href;}
var seen={};
var old=document.querySelectorAll('link[rel=prefetch]');
for(var i=0;i<old.length;i++){seen[bare(old[i])]=true;}
seen[bare(location)]=true;
var left=bridge.getMaxPrefetchCount()-old.length;
var links=document.links;
for(var j=0;j<links.length&&left>0;j++){
var href=bare(links[j]);
if(!/^https?:/i.test(href)||seen[href]){continue;}
seen[href]=true;
var link=document.createElement('link');
link.rel='prefetch';
link.href=href;
head.appendChild(link);
left--;
}
})();
