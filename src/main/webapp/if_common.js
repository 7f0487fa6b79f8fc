// if_common.js: the data frame (runGenerateIFHTML) of the viewer page.
// A selection is sent to runVarTrans and shown by the main page.
var selected = null;

function initialize() {
	if (window.hasVirtualTime == 'true' && parent.document.getElementById('nomedia')) {
		parent.document.getElementById('nomedia').title = 'The times of this transcription are made up.';
	}
}

function selectSpan(el, bt, et) {
	if (selected) selected.className = selected.className.replace(' selected', '');
	selected = el;
	if (el) el.className += ' selected';
	aajx('runVarTrans', 'key=' + encodeURIComponent(key) + '&qtSelB=' + bt + '&qtSelE=' + et
		+ '&tlSelB=' + bt + '&tlSelE=' + et + '&tlSelH=' + encodeURIComponent(el ? el.id : ''), null);
	if (parent.setSelection) parent.setSelection(bt, et);
}

function textTagMOver(el, id) {
	el.className += ' over';
}

function textTagMOut(el) {
	el.className = el.className.replace(' over', '');
}

function textTagClick(event, el) {
	var s = el.getAttribute('select').split(',');
	selectSpan(el, s[1], s[2]);
}

function gridTagClick(event, el) {
	textTagClick(event, el);
}

// shows the note of an annotation (node, annotation id, tier, time) in the status line
function createWebnote(event, addit) {
	var f = parent.frames['statusLine'];
	if (f && f.document.body) f.document.body.textContent = decodeURIComponent(addit.replace(/\+/g, ' '));
}

function timelineClick(event, hcode, t1, t2) {
	selectSpan(null, t1, t2);
}

function pixelToTime(x) {
	return Math.max(0, Math.round((x + xOffset) * msPerPixel));
}

// a drag over the timeline or waveform selects the time span under it
function dragStart(event, el) {
	var x0 = event.offsetX;
	el.onmouseup = function(ev) {
		el.onmouseup = null;
		var a = Math.min(x0, ev.offsetX), b = Math.max(x0, ev.offsetX);
		if (b > a) selectSpan(null, pixelToTime(a), pixelToTime(b));
	};
	return false;
}

function redrawTL() {
	location.href = 'runGenerateIFHTML?key=' + encodeURIComponent(key) + '&tlCmd=gotosel';
}
