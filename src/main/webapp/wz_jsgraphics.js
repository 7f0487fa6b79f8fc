// Stand-in for wz_jsgraphics.js, which is not rebuilt here: the pages only create the objects.
function jsGraphics(id) {
	this.id = id;
}
