// aajx.js: the request helper of the viewer pages.
// Posts the parameters to a servlet; without a callback the request waits for its answer.
function aajx(url, params, callback) {
	var r = new XMLHttpRequest();
	r.open('POST', url, callback != null);
	r.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	r.onreadystatechange = function() {
		if (r.readyState == 4 && callback) callback(r.responseText);
	};
	r.send(params);
	return r.responseText;
}
