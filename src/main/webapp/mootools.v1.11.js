// Stand-in for mootools, which is not rebuilt here: the pages load it but call none of it.
