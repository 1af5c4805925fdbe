javascript:(function(){
var bridge=window.__injectionJavaScriptObject___;
if(!bridge){return;}
var webkit=###WEBKIT###;
var promptText="###PROMPTDOWNLOAD###";
var downloadUrl="###FLASHDOWNLOADURL###";
function videoOf(el){
var text=(el.getAttribute('flashvars')||'')+'&'+(el.getAttribute('src')||el.getAttribute('data')||'');
var params=el.getElementsByTagName('param');
for(var i=0;i<params.length;i++){text+='&'+(params[i].getAttribute('value')||'');}
try{text=decodeURIComponent(text);}catch(e){}
var m=/(https?:\/\/[^&"' ]+?\.(flv|mp4))([?&"' ]|$)/i.exec(text);
if(!m){return null;}
return {src:m[1],type:m[2].toLowerCase()=='mp4'?'video/mp4':'video/x-flv'};
}
function replace(el){
var video=videoOf(el);
var box=document.createElement('div');
var a=document.createElement('a');
box.appendChild(a);
if(video){
a.href='javascript:void(0)';
a.textContent='\u25B6 '+video.src;
a.onclick=function(){bridge.flvPlay(video.src,video.type);return false;};
}else if(webkit&&downloadUrl.indexOf('http')==0){
box.insertBefore(document.createTextNode(promptText+' '),a);
a.href=downloadUrl;
a.textContent=downloadUrl;
a.onclick=function(){bridge.flashAnchorClick();};
bridge.flashPromptShow();
}else{
return;
}
el.parentNode.insertBefore(box,el);
el.style.display='none';
}
var els=document.querySelectorAll('object,embed');
for(var i=0;i<els.length;i++){
var el=els[i];
var parent=el.parentNode;
if(el.getAttribute('data-flashplay')||(parent&&parent.getAttribute&&parent.getAttribute('data-flashplay'))){continue;}
var src=el.getAttribute('src')||el.getAttribute('data')||el.getAttribute('movie')||'';
var type=(el.getAttribute('type')||'').toLowerCase();
if(type!='application/x-shockwave-flash'&&!/\.swf([?&]|$)/i.test(src)){continue;}
el.setAttribute('data-flashplay','1');
replace(el);
}
})();
