// subframe.js: the mini data frame (frame MDF) of the viewer page, which loads no other script.
function textTagMOver(el) {
	el.style.background = '#B0E0E6';
}

function textTagMOut(el) {
	el.style.background = '';
}

function textTagClick(event, el) {
	var s = el.getAttribute('select').split(',');
	parent.aajx('runVarTrans', 'frame=DF&key=' + encodeURIComponent(parent.key) + '&qtSelB=' + s[1] + '&qtSelE=' + s[2], null);
	parent.setSelection(s[1], s[2]);
}

function redrawTL() {
	parent.tlCmd(null, 'gotosel');
}
