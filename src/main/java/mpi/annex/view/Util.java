/*
 * Static helpers for the servlets: writing the media player markup for a session, building tier
 * drop-down lists, looking up tiers by name, probing URLs, escaping HTML and loading an EAF file.
 * The two embed methods read the media type and URLs from SessionData and print straight to the
 * response stream, so they must run while that stream is still open. The readParameters variants
 * search three property-file paths in a fixed order and use the first one that exists.
 */
package mpi.annex.view;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;

/**
 * Utility class for collection of methods no belonging "naturally" to other
 * servlet-classes.
 */
public class Util {

	/**
	 * Writes an object element with a nested embed element, fixed at 320x256, for the QTPlayer;
	 * for media type "none" it writes only a placeholder image and returns. Streaming and audio
	 * both get smediaURL as qtsrc in the object params, while the embed attributes add qtsrc only
	 * for streaming. Kiosk mode is added in both places when the session asks for it.
	 */
	public static void embedQT(ServletOutputStream out, SessionData sd) throws IOException {
		String width = "320";
		String height = "256";
		String mediaURL = sd.getMediaURL();
		String smediaURL = sd.getSMediaURL();
		String mediaType = sd.getMediaType();
		
		if(mediaType.equals("none")) {
			out.println("<img src=\"rsrc/nomedia_small.png\" alt=\"No streaming media present\"/>");
			return;
		}
		
		out.print("<object onmouseup=\"mouseOmhoog(this)\" " +
				  "classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" ");
		out.print("width=\"" + width + "\" height=\"" + height + "\" ");
		out.print("codebase=\"http://www.apple.com/qtactivex/qtplugin.cab\" ");
		out.println("id=\"QTPlayer\">");
		
		out.println(HTML.makeParamString("src", mediaURL));  
		if (mediaType.equals("streaming") ) {
			out.println(HTML.makeParamString("qtsrc", smediaURL));
			out.println(HTML.makeParamString("qtsrcdontusebrowser", "true")); 
		}
		if(mediaType.equals("audio")) {
			out.println(HTML.makeParamString("qtsrc", smediaURL));
			out.println(HTML.makeParamString("qtsrcdontusebrowser", "true")); 
		}
		
		out.println(HTML.makeParamString("enablejavascript", "true")); 
		out.println(HTML.makeParamString("controller", "true"));
		out.println(HTML.makeParamString("cache", "false"));
		out.println(HTML.makeParamString("scale", "aspect"));  
		if(sd.getKioskMode()) out.println(HTML.makeParamString("kioskmode", "true"));			
		out.print("<embed src=" + "\"" + mediaURL + "\" " + "name=\"QTPlayer\" ");
		out.print("cache=\"false\" ");
		out.print("scale=\"aspect\" ");
		
		if(mediaType.equals("streaming")) {
			out.print("qtsrc=\"" + smediaURL + "\" ");
			out.print("qtsrcdontusebrowser=\"true\" ");
		}

		out.print("pluginspage=\"http://www.apple.com/quicktime/download/\" "
				+ "width=\"" + width + "\" " + "height=\"" + height
				+ "\" " + "autostart=\"false\" ");

		if(sd.getKioskMode()) out.print("kioskmode=\"true\" ");
		out.print("enablejavascript=\"true\" "+
				  "controller=\"true\">");
		out.println("</embed></object>");
		
	}


	/**
	 * Writes a script that calls QT_WriteOBJECT instead of inline markup. Audio uses a stub sound
	 * file as its source with a 320x40 player; streaming and local use mediaURL at 320x256 with
	 * aspect scaling. All of these then pass the same name, kiosk, autostart and qtsrc arguments
	 * and close the call.
	 */
	public static void embedQTJS(ServletOutputStream out, SessionData sd) throws IOException {
		String mediaType = sd.getMediaType();
		String mediaURL = sd.getMediaURL();
		String smediaURL = sd.getSMediaURL();
		
		String width = "320";
		String height = "256";
		
		if(mediaType.equals("none")) {
			out.println("<img src=\"rsrc/nomedia_small.png\" alt=\"No streaming media present\"/>");
			return;
		}

		// Check again if we have an audio file. If so set the correct parameters.
		if(mediaType.equals("audio")) {
			width = "320";
			height = "40";
		}
		
		out.println("<script language=\"javascript\">");
		if(mediaType.equals("audio"))
			out.println("QT_WriteOBJECT('data/stub.wav', '" + width + "', '" + height + "','',");
		if(mediaType.equals("streaming") || mediaType.equals("local")) {
			out.println("QT_WriteOBJECT('" + mediaURL + "', '" + width + "', '" + height + "','',");
			out.println("'SCALE', 'Aspect',");
		}

		out.println("'name', 'QTPlayer',");
		out.println("'kioskmode', 'true',");
		out.println("'autostart', 'false',");
		out.println("'qtsrc', '" + smediaURL + "',");
		out.println("'enablejavascript', 'true'");
		out.println(")");
		out.println("</script>");
	
	}


	/**
	 * Example: selected "B" with tiers A and B gives choices B, A, B with B selected; with no
	 * selection, the first tier A is selected. An empty tier list yields only the selected choice,
	 * or an empty list.
	 */
	public static DDList createTierList(AnnexTranscription trans, String selectedTier) {

		// The given selection, if any, becomes the first and selected choice.
		DDList ddl = new DDList("DDLtier");
		
		if(selectedTier!=null) {
			ddl.addChoice(selectedTier);
			ddl.setSelectedString(selectedTier);
			
		}
		// Now iterate through the tier list and put a choice in the
		// DropDownList for every element in the list.
		ArrayList tl = trans.getTiers();
		if (tl.size() > 0) {
			for (int i = 0; i < tl.size(); i++) {
				AnnexTier ti = (AnnexTier) tl.get(i);
				String tn = ti.name;
				ddl.addChoice(tn);
				if (i == 0 && selectedTier==null){
					ddl.setSelectedString(tn);
				}
			}
			return ddl;
		}
		tl = trans.getTiers();
		if (tl.size() > 0) {
			for (int i = 0; i < tl.size(); i++) {
				AnnexTier ti = (AnnexTier) tl.get(i);
				String tn = ti.name;
				ddl.addChoice(tn);
				if (i == 0 && selectedTier==null){
					ddl.setSelectedString(tn);
				}
			}
			return ddl;
		}
		return ddl;
	}

	/**
	 * Linear search by exact name; returns the first matching tier, or null when none matches,
	 * including for an empty list.
	 */
	public static AnnexTier getTierImplByName(String t, AnnexTranscription trans) {
		AnnexTier ati;
		ArrayList tl = trans.getTiers();
		for (int i = 0; i < tl.size(); i++) {
			ati = (AnnexTier) tl.get(i);
			if (ati.name.equals(t)) {
				return ati;
			}
		}
		return null;
	}

	public static String getFirstTiername(AnnexTranscription trans) {
		ArrayList tl = trans.getTiers();
		if (tl.size() > 0) {
			AnnexTier ti = (AnnexTier) tl.get(0);
			// Skip the ref@ tier if another tier exists.
			if(ti.name.startsWith("ref@")) {
				// With tiers ref@x and T, T is returned; a lone ref@x tier is still returned
				// because nothing else exists.
				if(tl.size()>1) ti = (AnnexTier) tl.get(1);
			}
			return ti.name;
		} else {
			tl = trans.getTiers();
			if (tl.size() > 0) {
				AnnexTier ti = (AnnexTier) tl.get(0);
				return ti.name;
			}
		}
		return null;
	}

	/**
	 * Each element must be a String; any other type fails the cast with a ClassCastException.
	 */
	public static DDList vectorToDDL(Vector v) {
		DDList result = new DDList("N.N.");
		String elem;
		for (int j = 0; j < v.size(); j++) {
			elem = (String) v.elementAt(j);
			result.addChoice(elem);
		}
		return result;
	}

	/**
	 * Returns the XHTML doctype and opening html tag as a string; nothing is written to out.
	 */
	public String XHTMLHeader(ServletOutputStream out) {
		return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\""
				+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd \">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n";
	}
	
	/**
	 * Returns true once a connection to the URL can be opened; a malformed URL, unknown host or
	 * refused connection throws and yields false. No data is read.
	 */
	public static boolean checkURL(String url) {
		URL u = null;
		URLConnection huc = null;

		// Now lets open the URL.
		try {
			u = new URL(url);
			huc = u.openConnection();
			huc.connect();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * source is a regular expression, so characters such as "." or "$" act as regex syntax, not
	 * literally.
	 */
	public static String filterString(String input, String source, String replacement){
		return input.replaceAll(source,replacement);
	}
	
	public static AnnexTranscription loadEAFFile(String filename){
		File file = null;
		file = new File(filename);
		return new AnnexTranscription(null, file);
	}
	

	/**
	 * Simple encoder that transforms some html specific chars into
	 * their normal entities.
	 * @param input
	 * @return HTML-encoded String.
	 */
	public static String HTMLEncode(String input){
		// "&" must be replaced first; otherwise the ampersands in the entities added below would
		// be escaped again, e.g. "<" would end up as "&amp;lt;".
		input = input.replaceAll("&", "&amp;");
		input = input.replaceAll("<", "&lt;");	
		input = input.replaceAll(">", "&gt;");
		input = input.replaceAll("'", "&#39;");
		input = input.replaceAll("\"", "&quot;");
		return input;
	}
	
	// obtain the properties-file which contains server/language dependent
	// parameters. The parameters are searched for in three locations
	// (apache, parent directory of webtomcat, same directory as code).
	public static void readParameters() {
		System.out.println("readParameters()");
	    Properties p = new Properties();
	    int i;
	    ArrayList properties=new ArrayList();
	    properties.add("/srv/webapps/annex/AnnexUtil.properties"); // on apache
	    properties.add("../conf/AnnexUtil.properties"); // user one level closer to tomcat
	    properties.add("AnnexUtil.properties"); // local to this code
	    try {
	    	String property = null;
	        
	      // Stops at the first path that exists, so earlier paths win.
	      for (i=0; i < properties.size(); i++) {
		    property = (String)properties.get(i);
		    File file = new File(property);
		    System.out.print("Property: "+file.getCanonicalPath());
		    if (file.exists()) {
		        System.out.println(" found.");
		       	break;
		    }
		    else {
		    	System.out.println(" not found.");
		    	// Reset so that, when no path exists, the loop ends with property null rather than
		    	// the last path tried.
		    	property = null;
		    }
		  }
	      if (property == null)
	    	  System.out.println("Property: no property file found.");
	      else {
	        // Any IO or parse failure is caught below and only printed; nothing is reported to the
	        // caller.
	        FileInputStream in = new FileInputStream(property);
	        p.load(in);
	        in.close();
	        String version = null;
	        property = "version";
	        // The version value is only printed.
	        version = p.getProperty(property);
	        System.out.println("Property: version "+version);
	        version = p.getProperty("corpusDbHost");
	      }  
	    } catch (Exception e) {
	            e.printStackTrace();
	            System.out.println("ERROR, property/file not found.");
	    }  
	}	
	
	// obtain the properties-file which contains server/language dependent
	// parameters. The parameters are searched for in three locations
	// (apache, parent directory of webtomcat, same directory as code).
	public static void readParameters(Hashtable pht) {
		System.out.println("readParameters(Hashtable)");
	    Properties p = new Properties();
	    int i;
	    ArrayList properties=new ArrayList();
	    properties.add("/srv/webapps/annex/AnnexUtil.properties"); // on apache
	    properties.add("../conf/AnnexUtil.properties"); // user one level closer to tomcat
	    properties.add("AnnexUtil.properties"); // local to this code
	    try {
	    	String property = null;
	        
	      for (i=0; i < properties.size(); i++) {
		    property = (String)properties.get(i);
		    File file = new File(property);
		    System.out.print("Property: "+file.getCanonicalPath());
		    if (file.exists()) {
		        System.out.println(" found.");
		       	break;
		    }
		    else {
		    	System.out.println(" not found.");
		    	property = null;
		    }
		  }
	      if (property == null)
	    	  System.out.println("Property: no property file found.");
	      else {
	        FileInputStream in = new FileInputStream(property);
	        p.load(in);
	        in.close();
	        
	        // Copies every loaded property into pht, overwriting keys it already holds; when no
	        // file is found, pht stays as it was.
	        pht.putAll(p);
	      }  
	    } catch (Exception e) {
	            e.printStackTrace();
	            System.out.println("ERROR, property/file not found.");
	    }  
	}	
	
} // END: Util.
