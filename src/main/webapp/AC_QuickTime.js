// Stand-in for QuickTime's AC_QuickTime.js, which is not rebuilt here: QT_WriteOBJECT writes
// a plain media element for the given source; the other arguments are name/value pairs.
function QT_WriteOBJECT(src, width, height, version) {
	var audio = height < 100;
	document.write('<' + (audio ? 'audio' : 'video') + ' id="QTPlayer" controls src="' + src
		+ '" width="' + width + '" height="' + height + '" onmouseup="mouseOmhoog(this)"></'
		+ (audio ? 'audio' : 'video') + '>');
}
