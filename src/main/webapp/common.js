// common.js: the controls of the main viewer page (ShowTier).
// The data frame is reloaded from runGenerateIFHTML with the changed parameter.
var frDF = 'DF';
var ddlOpen = false;
var gridTimes = 1;
var selBegin = 0, selEnd = 0;

function frameWidth() {
	return Math.max(200, document.getElementById('dataFrame').offsetWidth - 30);
}

function loadData(params) {
	document.getElementById('dataFrame').src = 'runGenerateIFHTML?key=' + encodeURIComponent(key)
		+ '&tlWidth=' + frameWidth() + params;
}

function player() {
	return document.getElementById('QTPlayer');
}

// the media time in ms, or the selection begin when there is no player
function mediaTime() {
	var p = player();
	return p && p.currentTime != null ? Math.round(p.currentTime * 1000) : selBegin;
}

function formatTime(ms) {
	var d = new Date(+ms);
	return d.toISOString().substring(11, 23);
}

// called by the data frames when an annotation or a time span is selected
function setSelection(bt, et) {
	selBegin = +bt;
	selEnd = +et;
	document.getElementById('selectionInfo').textContent = formatTime(selBegin) + ' - ' + formatTime(selEnd);
	document.getElementById('durationInfo').textContent = formatTime(selEnd - selBegin);
	var p = player();
	if (p && p.currentTime != null) p.currentTime = selBegin / 1000;
}

function pageLoaded(mediaType) {
	document.getElementById('nomedia').style.display = mediaType == 'none' ? 'block' : 'none';
	// a viewer opened at a time (runLoader?...&time=MS) shows the data from there
	var time = /[?&]time=(\d+)/.exec(location.search);
	loadData('&type=' + grfxType + '&tier=' + encodeURIComponent(tiername) + '&tieridx=0' + (time ? '&time=' + time[1] : ''));
}

function pageResize() {
	if (grfxType != 'subtitle') loadData('');
}

function setType(select, frameName, frame) {
	grfxType = select.value;
	if (grfxType == 'subtitle') {
		document.getElementById(frameName).src = 'runTelevision?key=' + encodeURIComponent(key);
	} else {
		loadData('&type=' + grfxType);
	}
}

function showMultiTier(select, idx) {
	loadData('&tier=' + encodeURIComponent(select.value) + '&tieridx=' + idx);
}

function setFontSize(select) {
	loadData('&fontsize=' + select.value.trim());
}

function showTiger(select, frameName) {
	loadData('&type=syntaxtree&sentenceid=' + encodeURIComponent(select.value));
}

function tlCmd(img, cmd) {
	loadData('&tlCmd=' + cmd + '&tlGoto=' + mediaTime());
}

function toggleGridTimes() {
	gridTimes = 1 - gridTimes;
	loadData('&showgridtimes=' + gridTimes);
}

function toggle(id) {
	var e = document.getElementById(id);
	if (e) e.style.display = e.style.display == 'none' ? '' : 'none';
}

function toggleControls() {
	toggle('rightSideMenu1');
}

function toggleQTPlayer() {
	toggle('leftSide');
}

function toggleRollUpDown() {
	toggle('QTExtra');
}

function exportCSV() {
	window.open('runGenerateCSV?key=' + encodeURIComponent(key));
}

function doLogout() {
	location.href = 'runExit?key=' + encodeURIComponent(key);
}

function openHelp(key) {
	window.open('index.html');
}

function openWS(key) {
	alert('The transcriptions you open are kept in your workspace.');
}

function addCurrentToWS() {
	alert('This transcription is in your workspace.');
}

function explainNoMedia() {
	alert('No media is shown when the transcription names no media file, the media file is not in the archive, '
		+ 'you have no access to it, or your browser cannot play it.');
}

function playSelection() {
	var p = player();
	if (!p || !p.play) return;
	p.currentTime = selBegin / 1000;
	p.ontimeupdate = function() {
		if (p.currentTime * 1000 >= selEnd) p.pause();
	};
	p.play();
}

function Mystep(n) {
	var p = player();
	if (p) p.currentTime += n * 0.04;
	mouseOmhoog(p);
}

function moveStart(event, id) {
	var e = document.getElementById(id);
	var x0 = event.clientX - e.offsetLeft, y0 = event.clientY - e.offsetTop;
	document.onmousemove = function(ev) {
		e.style.left = (ev.clientX - x0) + 'px';
		e.style.top = (ev.clientY - y0) + 'px';
	};
	document.onmouseup = function() {
		document.onmousemove = null;
		document.onmouseup = null;
	};
}

function mouseOmhoog(obj) {
	document.getElementById('moviePos').textContent = formatTime(mediaTime());
}

function DDLMouseIn() {
	ddlOpen = true;
}

function DDLMouseOut() {
	ddlOpen = false;
}
