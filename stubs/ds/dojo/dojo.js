// Stand-in for dojo, served under /ds, which is not rebuilt here: the pages only require modules.
var dojo = { require: function(module) {} };
