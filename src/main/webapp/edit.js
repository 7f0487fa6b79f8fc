// edit.js: changes the value of an annotation through runAnnoMod.
function createEditBox(frame, id, query) {
	var el = document.getElementById(id);
	var value = prompt('New value of the annotation:', el ? el.textContent : '');
	if (value == null) return;
	aajx('runAnnoMod', query + '&newanno=' + encodeURIComponent(value), null);
	location.reload();
}
