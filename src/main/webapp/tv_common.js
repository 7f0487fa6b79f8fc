// tv_common.js: the subtitle page (runTelevision) shows, for each of the first five tiers,
// the annotation at the media time of the viewer page.
function initialize(rnp) {
	var tables = document.getElementsByTagName('table');
	setInterval(function() {
		var t = parent.mediaTime ? parent.mediaTime() : 0;
		for (var i = 0; i < tables.length && i < 5; i++) {
			var text = '';
			var cells = tables[i].getElementsByTagName('td');
			for (var j = 0; j < cells.length; j++) {
				if (+cells[j].getAttribute('bt') <= t && t < +cells[j].getAttribute('et')) text = cells[j].getAttribute('an');
			}
			var line = document.getElementById('Subtitle' + i);
			line.getElementsByTagName('span')[0].textContent = tables[i].id;
			document.getElementById('SubtitleContents' + i).textContent = text;
			line.className = text ? 'SubtitleON' : 'SubtitleOFF';
		}
	}, 200);
}
