/*
 * Collects the values of id attributes from a text file such as a .tig file by regular-expression
 * search, without parsing it as XML.
 */
package mpi.annex.view;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * This class component scans a .tig file and returns a list of the sentence
 * ids found ( e.g. id="s123").
 */
public class TigerScanner {

	public ArrayList scan(String filename) {
		ArrayList ids = new ArrayList();
		
		System.out.println("TG: " + filename);
		try {
			Scanner s = new Scanner(new File(filename));
			String idS = "...";
			// A match needs at least three characters between the quotes; substring strips id="
			// and the closing quote, so id="s1_2" yields s1_2. A missing file yields an empty
			// list.
			while ((idS=s.findWithinHorizon("id=\"\\w+.\\w+\"", 0))!=null) {
				ids.add(idS.substring(4,idS.length()-1));
			}
			System.out.println("TG: " + ids.size());				
			s.close();
		} catch (FileNotFoundException fnfe) { 
			System.out.println("TG: Error, file not found?");				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}
	
	/**
	 * Prints the ids of a fixed local file using the same search.
	 */
	public static void main(String[] args) {
		String filename = "./fn000008.tig";
		try {
			Scanner s = new Scanner(new File(filename));
			String idS = "...";
			while ((idS=s.findWithinHorizon("id=\"\\w+.\\w+\"", 0))!=null) {
				idS = idS.substring(4,idS.length()-1);
				System.out.println(idS);
			}
			s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
