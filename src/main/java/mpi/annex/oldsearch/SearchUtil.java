/*
 * Turns user search strings into regular expressions, counts hits in annotation values, selects an
 * annotation's neighbours in its tier by index or time, and finds or classifies annotation files
 * on disk. checkSearchPatterns splits its input with tokenize(String, ArrayList), then passes each
 * token to convertSpecialPattern. That method first calls processOR, which uses tokenize(String)
 * and getORPatternInfo so spaces inside OR groups do not split tokens; escapeRegExpChars escapes
 * literal text along the way. All methods are static and share only the constants.
 */
package mpi.annex.oldsearch;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.data.AnnexParser;
import mpi.annex.util.AnnexUtil;

/**
 * Handy utility methods of the old search tool.
 */
public class SearchUtil {
	
	/**
	 * Characters that escapeRegExpChars prefixes with a backslash; '(', ')' and '|' can be
	 * exempted by position.
	 */
	public final static String regExMetaChars = "\\.^$*+?{}[]()|";
	/**
	 * Separator between tokens in the string given to tokenize(String, ArrayList).
	 */
	public final static String delimiterString = "{}{[]3q)]";
	
	/**
	 * getRange tests these texts with indexOf in the order of its if chain, so a constraint
	 * containing several of them takes the first matching branch; numeric constraints carry their
	 * value after the first '&'.
	 */
	public final static String CONSTRAINT_SAME_ANNOTATION = "in the same annotation";
	public final static String CONSTRAINT_PREVIOUS_ANNOTATION = "in the annotation before";
	public final static String CONSTRAINT_NEXT_ANNOTATION = "in the annotation after";
	public final static String CONSTRAINT_POSITION = "at relative position";
	public final static String CONSTRAINT_BEFORE_TIME_BEFORE = "before time before";
	public final static String CONSTRAINT_WITHIN_TIME_BEFORE = "within time before";
	public final static String CONSTRAINT_WITHIN_TIME_AFTER = "within time after";
	public final static String CONSTRAINT_AFTER_TIME_AFTER = "after time after";
	
	
	/**
	 * Appends to annots the annotations of annot's tier that satisfy constraint. It relies on
	 * annot.annotationIndex being annot's index in annot.tier.annotations, and the time branches
	 * stop at the first annotation past the limit, so they assume the list is ordered by
	 * beginTime. A parse failure is printed, and annots keeps whatever was added before it.
	 */
	public static void getRange(AnnexSearchAnnotation annot, String constraint, ArrayList annots){
		try {
			if(constraint.indexOf(SearchUtil.CONSTRAINT_SAME_ANNOTATION) >= 0) {
				annots.add(annot);					
			}else if(constraint.indexOf(SearchUtil.CONSTRAINT_PREVIOUS_ANNOTATION) >= 0) {
				if(annot.annotationIndex > 0)
					annots.add(annot.tier.annotations.get(annot.annotationIndex - 1));
			}else if(constraint.indexOf(SearchUtil.CONSTRAINT_NEXT_ANNOTATION) >= 0) {
				if(annot.annotationIndex + 1 < annot.tier.annotations.size())
					annots.add(annot.tier.annotations.get(annot.annotationIndex + 1));
			}else if(constraint.indexOf(SearchUtil.CONSTRAINT_POSITION) >= 0) {
				// Without an '&', indexOf gives -1, so the whole constraint is parsed and fails.
				// Example: annotationIndex 3 and position -2 add index 1; position 0 adds annot
				// itself.
				int position = Integer.parseInt(constraint.substring(constraint.indexOf("&") + 1).trim());
				if(position < 0){
					if(annot.annotationIndex + position >= 0)
						annots.add(annot.tier.annotations.get(annot.annotationIndex + position));
				}else {
					if(annot.annotationIndex + position < annot.tier.annotations.size())
						annots.add(annot.tier.annotations.get(annot.annotationIndex + position));
				}
			}else if(constraint.indexOf(SearchUtil.CONSTRAINT_BEFORE_TIME_BEFORE) >= 0) {
				// Adds annotations from the start of the tier whose beginTime is strictly below
				// beginTime - ms. Example: beginTime 5000 and ms 1000 take all annotations
				// starting before 4000; a negative ms adds nothing.
				long ms = Long.parseLong(constraint.substring(constraint.indexOf("&") + 1).trim());
				if(ms >= 0){
					long substractedBeginTime = annot.beginTime - ms;
					AnnexSearchAnnotation recAnnot = null;
					for(int i = 0 , size = annot.tier.annotations.size() ; i < size; i++){
						recAnnot = (AnnexSearchAnnotation)annot.tier.annotations.get(i);
						if(recAnnot.beginTime >= substractedBeginTime)
							break;
						annots.add(recAnnot);
					}
				}				
			}else if(constraint.indexOf(SearchUtil.CONSTRAINT_WITHIN_TIME_BEFORE) >= 0) {
				long ms = Long.parseLong(constraint.substring(constraint.indexOf("&") + 1).trim());
				if(ms >= 0){
					AnnexSearchAnnotation recAnnot = null;
					long substractedBeginTime = annot.beginTime - ms;
					// The first loop skips annotations starting at or before the threshold, and
					// the second adds those up to, but not including, the first starting at or
					// after annot.beginTime. Example: beginTime 5000 and ms 1000 select starts in
					// (4000, 5000), so annot itself is excluded.
					int j = 0,  size = annot.tier.annotations.size();
					for(; j < size; j++){
						recAnnot = (AnnexSearchAnnotation)annot.tier.annotations.get(j);
						if(recAnnot.beginTime > substractedBeginTime)
							break;
					}		
					for(; j < size ; j++){
						recAnnot = (AnnexSearchAnnotation)annot.tier.annotations.get(j);
						if(recAnnot.beginTime >= annot.beginTime)
							break;
						
						annots.add(recAnnot);
					}
				}
			}else if(constraint.indexOf(SearchUtil.CONSTRAINT_WITHIN_TIME_AFTER) >= 0){
				long ms = Long.parseLong(constraint.substring(constraint.indexOf("&") + 1).trim());
				if(ms >= 0){
					AnnexSearchAnnotation recAnnot = null;
					// The window ends ms after annot ends. Example: beginTime 2000, duration 500
					// and ms 300 add following annotations starting before 2800.
					long pAnnotEnd = annot.beginTime + annot.duration + ms;
					for(int i = annot.annotationIndex + 1, size = annot.tier.annotations.size() ; i < size; i++){
						recAnnot = (AnnexSearchAnnotation)annot.tier.annotations.get(i);
						if(recAnnot.beginTime >= pAnnotEnd)
							break;
						annots.add(recAnnot);
					}
				}				
			}else if(constraint.indexOf(SearchUtil.CONSTRAINT_AFTER_TIME_AFTER) >= 0){
				long ms = Long.parseLong(constraint.substring(constraint.indexOf("&") + 1).trim());
				if(ms >= 0){
					AnnexSearchAnnotation recAnnot = null;
					long pAnnotEnd = annot.beginTime + annot.duration + ms;
					// Skips following annotations starting at or before end + ms, then adds every
					// remaining one up to the end of the tier.
					int i = annot.annotationIndex + 1, size= annot.tier.annotations.size();
					for(; i < size; i++){
						recAnnot = (AnnexSearchAnnotation)annot.tier.annotations.get(i);
						if(recAnnot.beginTime > pAnnotEnd)
							break;
					}
					for(; i < size; i++)
						annots.add((AnnexSearchAnnotation)annot.tier.annotations.get(i));																									
				}
			}
		 
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns null when useRegExp is false, and countHits then falls back to plain substring
	 * search; an invalid expression throws from Pattern.compile.
	 */
	public static Pattern getRegExpPattern(String regExp, boolean useRegExp, boolean caseSensitive){
		Pattern pattern = null;
		if(useRegExp){
		 	if(caseSensitive)
		 		pattern = Pattern.compile(regExp);
		 	else
		 		pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
		}
		return pattern;
	}
	
 	/**
 	 * Counts occurrences of pattern in value, or of term when pattern is null. Overlapping
 	 * counting restarts one character after each hit's start: "aa" in "aaaa" counts 3, while
 	 * nonOverlapping counts 2.
 	 */
 	public static int countHits(String value, String term, Pattern pattern, boolean caseSensitive, boolean nonOverlapping){
		int count = 0;
		try {
			if(pattern != null){
				Matcher m = pattern.matcher(value);
				int from = 0;
				if(nonOverlapping){ // continue searching after the end of each match
					if(m.find()){
						count++;
						while(m.find()){
							count++;
						}
					}			
				}else{ // walk through each char by char when searching the next hit
					if(m.find()){
						count++;
						// find(int) resets the matcher and searches from the given index, which is
						// what lets matches share characters.
						from = m.start() + 1;
						while(m.find(from)){
							count++;
							from = m.start() + 1;											
						}
					}	
				}
			
			}else{
				// Case-insensitive plain search lowercases both strings, so the pattern's flags
				// play no part here.
				if(!caseSensitive){
					value = value.toLowerCase();
					term = term.toLowerCase();
				}
				
				int i = 0, size = value.length(), length = term.length();
				if(nonOverlapping){
					int from = 0;
					if( (i = value.indexOf(term, from)) >= 0){
						count++;
						// an empty term moves on by one character
						from = i + Math.max(length, 1);
						for( ; from < size ; from = i + Math.max(length, 1))
							if( (i = value.indexOf(term, from)) >= 0)
								count++;
							else
								break;
					}
				}else if( (i = value.indexOf(term, i)) >= 0){
					// After each hit the search resumes one character past its start, so "aa" in
					// "aaaa" gives hits at 0, 1 and 2.
					count++;
					for(i++; i < size ; i++)
						if( ( i = value.indexOf(term, i)) >= 0)
							count++;
						else
							break;
				}					
			}		
		} 
		catch (Exception e) {
			// A failure, such as a null value, is printed and the count reached so far is
			// returned.
			e.printStackTrace();
		}
		return count;
	}
	
 	/**
 	 * @return the error message of the first pattern that does not compile, or null
 	 */
 	public static String checkSearchPatterns(String searchString, boolean regExSearch) { 		
	
		// Only text followed by the delimiter becomes a token; text after the last delimiter is
		// not checked.
		ArrayList tokens = new ArrayList();
		SearchUtil.tokenize(searchString, tokens);
		  
		String temp = null;
		boolean rxSearch=regExSearch;
		for(int i = 0; i < tokens.size(); i++){
			temp = (String)tokens.get(i);	
			// Once convertSpecialPattern changes any token, rxSearch stays true, so every later
			// token is converted without escaping and compiled as well.
			String tmp = SearchUtil.convertSpecialPattern(temp,rxSearch);
			if(!tmp.equals(temp)){
				temp = tmp;
				rxSearch=true;
			}
			
			if(rxSearch){
				try {
					Pattern.compile(temp);					
				} catch (Exception e) {
					// Returns the message of the first token that fails to compile; null means all
					// compiled or none needed compiling.
					return e.getMessage();
				}
			}
		}// for i
		return null;
 	}
 	
	/**
	 * Normalizes "NOT (" to "NOT(" and applies processOR, then handles three cases: a "[sdt]" or
	 * "[mor]" word sequence, a whole NOT(...) expression, or anything else.
	 */
	public static String convertSpecialPattern(String regEx, boolean regExSearch) {
		regEx = regEx.replaceAll("NOT\\s*\\(", "NOT(");
		String beforeOR = regEx;
		regEx = SearchUtil.processOR(regEx, regExSearch);
		
					
		String newRegEx = "";
		// The prefix test is case-insensitive on the trimmed text; both prefixes are five
		// characters long, hence substring(5).
		if(regEx.trim().toLowerCase().startsWith("[sdt]") || 
				regEx.trim().toLowerCase().startsWith("[mor]")){
			if(regEx.trim().length() == 5) // an empty [sdt] or [mor] expression
				return regEx;			
			// Each word is joined to the next by \s+, so the words must appear consecutively.
			// Example: "[sdt] ab cd" without regex gives "(^|\s+)\S*ab\S*\s+\S*cd\S*".
			ArrayList tokens = SearchUtil.tokenize(regEx.trim().substring(5).trim());

			String t = "", pt = "";
			for(int p = 0; p < tokens.size(); p++){
				pt = t;
				t = (String)tokens.get(p);
				// "^" and "$" are anchors only as the first or last token; elsewhere they fall to
				// the general branch as ordinary text.
				if(t.equals("^") && p == 0){
					newRegEx += "^\\s*" ;
				}else if(t.equals("$") && p == tokens.size() - 1){
					newRegEx += "\\s*$";
				}else if(t.equals("#")){
					if(p == 0)
						newRegEx += "(^|\\s+)";
					else if(!pt.equals("^"))
						newRegEx += "\\s+";
					newRegEx += "(\\S+)"; 
					if(p == tokens.size() - 1)
						newRegEx += "(\\s+|$)";
				}else if(t.indexOf(")|(") > 0){
					if(p == 0)
						newRegEx += "(^|\\s+)";
					else if(!pt.equals("^"))
						newRegEx += "\\s+";
					newRegEx += t;
				}else{ 
					if(!regExSearch){
						t = SearchUtil.escapeRegExpChars(t, null);
					}
					
					if(p == 0)
						newRegEx += "(^|\\s+)";
					else if(!pt.equals("^"))
						newRegEx += "\\s+";
										
					// A leading "<" fixes the word start and a trailing ">" fixes the word end;
					// otherwise \S* lets the word continue. Example: "<ab" becomes "ab\S*".
					if(t.startsWith("<") )
						t = t.substring(1);
					else
						t = "\\S*" + t;
				
					if(t.endsWith(">")){
						// On the last token, ">" also requires whitespace or the end of the value
						// to follow.
						if(p == tokens.size() - 1 )
							t = t.substring(0, t.length() - 1) + "(\\s+|$)";
						else
							t = t.substring(0, t.length() - 1);
					}else
						t += "\\S*";
	
					newRegEx += t;
				}
			}
		}else if(regEx.trim().startsWith("NOT(") && regEx.trim().endsWith(")")){			
			String s = regEx.trim().substring("NOT(".length(), regEx.trim().length() - 1);
			if(!regExSearch)
				s = SearchUtil.escapeRegExpChars(s, null);
			if(s.startsWith("<"))
				s = "(^|\\s+)" + s.substring(1);
			if(s.endsWith(">"))				
				s = s.substring(0, s.length() - 1) + "(\\s+|$)";
			
			// Matches a whole value in which s occurs nowhere. Example: NOT(ab) gives
			// "^((?!ab).)*$", which matches "xyz" but not "xaby"; '.' does not cross line
			// terminators.
			newRegEx = "^((?!" + s + ").)*$";
			
		}else{
			// When processOR rewrote the string, the result is bounded by whitespace or the
			// value's ends; otherwise it is returned as is.
			if(!regEx.equals(beforeOR))
				newRegEx = "(^|\\s+)" + regEx + "(\\s+|$)";
			else
				newRegEx = regEx;
		}
		
		return newRegEx;
	}

	/**
	 * Example: "a.b(c)" with null exceptions gives "a\.b\(c\)". Positions in exceptedPositions are
	 * Integer indexes into regEx, such as those produced by getORPatternInfo.
	 */
	public static String escapeRegExpChars(String regEx, ArrayList exceptedPositions){
		StringBuffer newRegEx = new StringBuffer();
		for(int cnt = 0; cnt < regEx.length(); cnt++){
			char ch = regEx.charAt(cnt);
			if(SearchUtil.regExMetaChars.indexOf(ch) >= 0){
				if( ch == '(' || ch == ')' || ch == '|'){
					Integer index = new Integer(cnt);
					if(exceptedPositions == null || 
						!exceptedPositions.contains(index)){
						newRegEx.append('\\');
					}
				}else{
					newRegEx.append('\\');
				}	
			}
			newRegEx.append(ch);
		}
		
		return newRegEx.toString();
	}
	
	/**
	 * Rewrites "(x) OR (y)" to "(x)|(y)" and rebuilds each space-separated token that contains
	 * ")|(" alternative by alternative, using the same "<"/">" rules as convertSpecialPattern.
	 * Example without regex: "(ab) OR (<cd)" gives "((\S*ab\S*)|(cd\S*))".
	 */
	public static String processOR(String regEx, boolean regExSearch) { 
		
		if(regEx.equals(regEx.replaceAll("\\)\\s*OR\\s*\\(", ")|("))) // no OR
			return regEx;
		
		regEx = regEx.replaceAll("\\)\\s*OR\\s*\\(", ")|("); // replace OR by |
		
		
		ArrayList regExTokens = SearchUtil.tokenize(regEx);
		String newRegEx = "";
		for(int i = 0; i < regExTokens.size(); i++){
			String token = (String)regExTokens.get(i);	
			if(token.indexOf(")|(") > 0){
				ArrayList orExprs = getTokensInORExpression(token);
				token = "((";
				for(int j = 0 ; j < orExprs.size(); j++){
					String orExpr = (String)orExprs.get(j);
					if(!regExSearch)
						orExpr = SearchUtil.escapeRegExpChars(orExpr, null);
					
					if(orExpr.startsWith("<"))
						orExpr = orExpr.substring(1);
					else
						orExpr = "\\S*" + orExpr;
					
					if(orExpr.endsWith(">")){
						// The check uses the token index i, so ">" adds (\s+|$) only in the last
						// token.
						if(i == regExTokens.size() - 1)
							orExpr = orExpr.substring(0, orExpr.length() - 1) + "(\\s+|$)";
						else
							orExpr = orExpr.substring(0, orExpr.length() - 1);
					}else
						orExpr += "\\S*";
					
					if(j == orExprs.size() - 1)
						token += orExpr + "))" ;
					else
						token += orExpr + ")|(";
				}
			}
			// Tokens are rejoined with single spaces, and trim removes the trailing one.
			newRegEx += token + " ";
		}
		
		return newRegEx.trim();
	}
	
	
	/**
	 * Collects the text between each '(' and the next ')'; nesting is not tracked, text outside
	 * parentheses is dropped, and an unclosed '(' adds nothing. Example: "(ab)|(cd)" gives ab and
	 * cd.
	 */
	public static ArrayList getTokensInORExpression(String expr){
		ArrayList tokens = new ArrayList();
		char ch;
		for(int i = 0 ; i < expr.length(); i++){
			if(expr.charAt(i) == '('){
				StringBuffer token = new StringBuffer();
				for(int j = i + 1; j < expr.length(); j++){
					ch = expr.charAt(j);
					if(ch == ')'){
						tokens.add(token.toString());
						i = j;
						break;
					}else
						token.append(ch);
				}		
			}
		}
		
		return tokens;
	}


	/**
	 * Splits on runs of spaces, except spaces strictly inside an OR group located by
	 * getORPatternInfo. A leading "^" and a trailing unescaped "$" become tokens of their own.
	 * Example: "^ab cd$" gives ^, ab, cd, $.
	 */
	public static ArrayList tokenize(String regEx) {	

		regEx = regEx.trim();
		if(regEx.startsWith("^"))
			regEx = "^ " + regEx.substring(1);
		int l = regEx.lastIndexOf("$"), l0 = regEx.lastIndexOf("\\");
		if(l == regEx.length() - 1 && l0 != regEx.length() - 2)
			regEx = regEx.substring(0, regEx.length() - 1) + " $";
		
		ArrayList exceptedPositions = getORPatternInfo(regEx),
				  startPositions = new ArrayList(),
				  endPositions = new ArrayList();
		int p = 0, pn = 0;
		// getORPatternInfo yields five entries per ")|("; only the first (group opening) and fifth
		// (group closing) bound the protected span.
		for(int i = 0 ; i < exceptedPositions.size(); i = i + 5){
			startPositions.add(exceptedPositions.get(i));
			endPositions.add(exceptedPositions.get(i + 4));
		}			

		ArrayList patterns = new ArrayList();
		StringBuffer pattern = new StringBuffer();
		char ch;
		for(int i = 0; i < regEx.length(); i++){
			ch = regEx.charAt(i);
			if(ch == ' '){
				boolean flag = false;
				for(int j = 0 ; j < startPositions.size(); j++){
					p = ((Integer)startPositions.get(j)).intValue(); 
					pn = ((Integer)endPositions.get(j)).intValue();
					if(p < i && i < pn){
						flag = true; 
						break;
					}
				}
				if(flag)
					pattern.append(ch);
				else{
					String pat = pattern.toString();
					patterns.add(pat);
					pattern = new StringBuffer();
					// Skips the whole run of spaces; i-- undoes the step past the run before the
					// loop's own increment. The input is trimmed, so the run never reaches the
					// end.
					while(ch == ' ' && i < regEx.length())
						ch = regEx.charAt(++i);
					i--;
				}								
			}else{
				pattern.append(ch);
			}
		}
		if(pattern.length() > 0)
			patterns.add(pattern.toString());
		
		return patterns;
	}

	/**
	 * True when "NOT(" occurs, after whitespace normalizing, without a backslash before it.
	 * Example: "a NOT (b)" gives true and "\NOT(b)" gives false.
	 */
	public static boolean hasNOTPattern(String pattern){
		pattern = pattern.replaceAll("NOT\\s*\\(", "NOT(");
		boolean result = false;
		int index = pattern.indexOf("NOT("); 
		while (index >= 0) {			
			if(index == 0){
				result = true;
				break;
			}else{
				if(pattern.charAt(index - 1) != '\\'){
					result = true;
					break;
				}
			}
					
			index = pattern.indexOf("NOT(", index + 1);
		}	
		return result;
	}
	
	/**
	 * Replaces each NOT(...), including its matching ')', with "#"; nesting depth ignores '('
	 * preceded by a backslash. Example: "ab NOT(c) d" becomes "ab # d".
	 */
	public static String disableNOT(String str){
		str = str.replaceAll("NOT\\s*\\(", "NOT(");
		int index = str.indexOf("NOT("), count = 0;
		while(index >= 0){
			count = 0;
			int i;
			for(i = index + 4; i < str.length(); i++){
				char ch = str.charAt(i);
				if(ch == ')'){
					if(--count < 0){
						break;
					}
				}else if(ch == '('){
					count++;
					if(str.charAt(i - 1) == '\\')
						count--;
				}					
			}
			str = str.substring(0, index) + "#"	+ str.substring(i + 1);
			index = str.indexOf("NOT(", index + 1);
		}
		return str;
	}
	
	/**
	 * Removes each "NOT(" and its matching ')' but keeps the content between them. Example: "ab
	 * NOT(c) d" becomes "ab c d".
	 */
	public static String enableNOT(String str){
		str = str.replaceAll("NOT\\s*\\(", "NOT(");
		int index = str.indexOf("NOT("), count = 0;
		while(index >= 0){
			count = 0;
			int i;
			for(i = index + 4; i < str.length(); i++){
				char ch = str.charAt(i);
				if(ch == ')'){
					if(--count < 0){
						break;
					}
				}else if(ch == '('){
					count++;
					if(str.charAt(i - 1) == '\\')
						count--;
				}					
			}
			str = str.substring(0, index) + str.substring(index + 4, i)	
				+ str.substring(i + 1);
			index = str.indexOf("NOT(", index + 1);
		}
		return str;
	}
	

	/**
	 * For every ")|(" in the string, five positions are added: the opening parenthesis
	 * of the OR expression, the ')', '|' and '(' of the ")|(", and the closing parenthesis;
	 * -1 where an enclosing parenthesis is not found.
	 */
	public static ArrayList getORPatternInfo(String str){
		// Example: "(ab)|(cd)" gives 0, 3, 4, 5, 8. A chain such as "(a)|(b)|(c)" yields one group
		// of five per ")|(".
		ArrayList exceptedPositions = new ArrayList();
		int p = str.indexOf(")|(");
		int i = 0, j = 0, count = 0;
		while(p >= 0){
			count = 0;
			// Scans backward, counting nested ')' so that inner groups are skipped; a ')' preceded
			// by a backslash is not counted.
			for(j = p - 1; j >= 0; j--){
				char ch = str.charAt(j);
				if(ch == '('){
					if(--count < 0){
						exceptedPositions.add(new Integer(j));
						break;
					}
				}else if(ch == ')'){
					count++;
					if(j > 0 && str.charAt(j - 1) == '\\')
						count--;
				}	
			}
			if(j < 0)
				exceptedPositions.add(new Integer(-1));
			
			exceptedPositions.add(new Integer(p));
			exceptedPositions.add(new Integer(p + 1));
			exceptedPositions.add(new Integer(p + 2));
			
			count = 0;
			for(i= p + 3; i < str.length(); i++){
				char ch = str.charAt(i);
				if(ch == ')'){
					if(--count < 0){
						exceptedPositions.add(new Integer(i));
						break;
					}
				}else if(ch == '('){
					count++;
					if(str.charAt(i - 1) == '\\')
						count--;
				}	
			}
			
			if(i >= str.length())
				exceptedPositions.add(new Integer(-1));
			
			// Searching from p + 1 finds each later ")|(" in turn.
			p = str.indexOf(")|(", p + 1);
		}	
		return exceptedPositions;
	}

	/**
	 * Clears the list first; each piece of text that ends at a delimiter is a token, adjacent
	 * delimiters give empty tokens, and trailing text is ignored.
	 */
	public static void tokenize(String str, ArrayList returnTokens){
		returnTokens.clear();
		String token = null;
		int p = 0, pn;
		while((pn = str.indexOf(delimiterString,p)) >= 0){
			token = str.substring(p,pn);
			returnTokens.add(token);
			p = pn+delimiterString.length();
		}
		return;
	}
	
	/**
	 * Reads the whole file with the default charset and looks for format markers in its first two
	 * lines. The EAF test requires '<' on the first line but not on the second.
	 */
	public static int getAnnotationType(File file){
		int annotFileType = AnnexParser.UNKNOWN_TYPE;
		try {
			String[] lines = readLines(file, null);
			String firstLine = null, secondLine = null;
			if(lines.length > 0){
				firstLine = lines[0];
			}
			if(lines.length > 1){
				secondLine = lines[1];
			}

			int index0 = -1, index1 = -1, index2 = -1, index3 = -1;

			if(firstLine != null){
				index0= firstLine.indexOf("<ANNOTATION_DOCUMENT");
				index1 = firstLine.indexOf("\\_sh");
				index2 = firstLine.indexOf("@Begin");
				index3 = firstLine.indexOf("<!DOCTYPE Trans");
			}

			int index4 = -1, index5 = -1, index6 = -1, index7 = -1;
			if(secondLine != null){
				index4= secondLine.indexOf("ANNOTATION_DOCUMENT");
				index5 = secondLine.indexOf("\\_sh");
				index6 = secondLine.indexOf("@Begin");
				index7 = secondLine.indexOf("<!DOCTYPE Trans");
			}

			// The first line is checked before the second, and the checks run in this order;
			// UNKNOWN_TYPE means no marker was found or reading failed.
			if(index0 >= 0 || index4 >= 0){ // eaf 
				annotFileType = AnnexParser.EAF_TYPE;
			}else if(index1 >= 0 || index5 >= 0){
				annotFileType = AnnexParser.SHOEBOX_TYPE;
			}else if(index2 >= 0 || index6 >= 0){
				annotFileType = AnnexParser.CHAT_TYPE;
			}		

		} catch (Exception e) {
			// The path is printed so the failing file can be identified.
			System.out.println("file name: " + file.getAbsolutePath());
			e.printStackTrace();
		}

		return annotFileType;
	}
	
	/**
	 * Maps the whole file read-only, decodes it with the given charset (or ISO-8859-1 when null)
	 * and splits it on LF or CRLF; split drops trailing empty lines. A null file gives one empty
	 * line, and on failure the stream is closed and the exception rethrown.
	 */
	public static String[] readLines(File textFile, String encoding) throws Exception{
		String[] lines = new String[1];
		lines[0] = "";
	
		if(textFile == null) 
			return lines;
		FileInputStream fis = null;
		
		try {
			java.nio.charset.Charset cs = java.nio.charset.Charset.forName("ISO-8859-1");// default			
			if(encoding != null)
				cs = java.nio.charset.Charset.forName(encoding); 			
			
			fis = new FileInputStream(textFile);		
			java.nio.channels.FileChannel channel = fis.getChannel();
			int fileSize = (int) channel.size();
			java.nio.MappedByteBuffer buffer = channel.map(java.nio.channels.FileChannel.MapMode.READ_ONLY, 0, fileSize);
			java.nio.CharBuffer charBuffer = cs.newDecoder().decode(buffer);	
			
			String st = charBuffer.toString();
			lines = st.split("\r?\n");
			
			channel.close();
			fis.close();
		} catch (Exception e) {
			if(AnnexUtil.debugLevel > 0)
				System.out.println("readLines problem for file: " + textFile.getAbsolutePath()
					+"\nwith charset " + encoding);
			if(fis != null)
				fis.close();
			throw e;
		} 
		
		return lines;	
	}
	
	/**
	 * Compares with equals; a null array gives false.
	 */
	public static boolean contains(String[] array, String val){
		if(array == null)
			return false;

		for(int i = 0; i < array.length; i++){
			if(array[i].equals(val))
				return true;
		}
		
		return false;
	}
	
	public static ArrayList getUniqueEAFFilesIn(ArrayList directories, ArrayList inputFiles){
		// TreeSet orders files by pathname and drops duplicate paths; the same file reached
		// through different path strings is kept twice.
		TreeSet files = new TreeSet();
		
		for(int i = 0; i < directories.size(); i++){
			File dir = new File((String)directories.get(i));
			if(dir.exists() && dir.isDirectory() && dir.canRead())
				files.addAll(getAllEafFilesUnder(dir));				
		}// for i
		
		for(int i= 0; i < inputFiles.size(); i++){
			String inputFileStr = (String)inputFiles.get(i);
			// Explicit inputs count only if they end in ".eaf" in any letter case, exist and are
			// readable; directories that fail the checks are skipped.
			if(inputFileStr.toLowerCase().endsWith(".eaf")){
				File file = new File(inputFileStr);
				if(file.exists() && file.canRead())
					files.add(file);
			}
		}
		
		ArrayList returnFiles = new ArrayList();
		returnFiles.addAll(files);		
		
		return returnFiles;
	}
	
	/**
	 * Recurses into readable subdirectories and collects readable files ending in ".eaf" in any
	 * letter case.
	 */
	public static ArrayList getAllEafFilesUnder(File dir){
		ArrayList files = new ArrayList(), dirFiles = null;		
		File[] dirContent = dir.listFiles();
		
		File d = null;
		for(int j = 0; j < dirContent.length; j++){
			d = dirContent[j];
			if(d.isFile() && d.canRead()){
				if(d.getName().toLowerCase().endsWith(".eaf"))
					files.add(d);
			}else if(d.isDirectory() && d.canRead()){
				dirFiles = getAllEafFilesUnder(d);
				files.addAll(dirFiles);
			}
		}
		
		return files;
	}
	

}
