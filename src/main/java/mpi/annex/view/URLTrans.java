/*
 * Test URLTranslator: EAF URLs pass through unchanged, media URLs keep only their last path
 * segment under a fixed streaming base, and just one file name reports AVAILABLE.
 */
package mpi.annex.view;

import org.apache.log4j.Logger;

/**
 * Dummy nur zum testen.
 */
public class URLTrans implements URLTranslator {
	
	private static Logger logger = Logger.getLogger("ANNEX.URLTrans");

	@Override
	public String translateEaf(String url){
		logger.info(url);
		return url;
	}
	
	@Override
	public String translateMedia(String url, String login){
		String streamingBase = "rtsp://media.example/";
		String[] parts = url.split("/");
		String filename = parts[parts.length-1];
		// For example, x/y/clip.mpg yields clip.mp4 appended to the streaming base.
		filename = filename.replaceAll(".mpg$",".mp4");
		String surl = streamingBase+filename;
		logger.info(url+"->"+surl);
		return surl;
	}
	
	@Override
	public int mediaStatus(String url, String login){
		String[] parts = url.split("/");
		String filename = parts[parts.length-1];
		if(filename.equals("elan-example1.mp4")) return AVAILABLE;
		else return UNAVAILABLE;
	}
	
}
