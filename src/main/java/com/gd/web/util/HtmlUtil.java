package com.gd.web.util;

public class HtmlUtil {

	public static String removeHTML(String inputString){
		return removeHTML(inputString,true);
	}
	/**
	 * Drops every "<...>" span. With isAppendBlank, a space follows each text run that comes
	 * before a tag. For example, "a<b>c</b>d" gives "a c d", or "acd" without blanks. An unclosed
	 * '<' keeps the rest as it is, and the result is trimmed.
	 */
	public static String removeHTML(String inputString,boolean isAppendBlank) {
		if (inputString == null) return "";
		StringBuffer s = new StringBuffer(inputString.length());
        int pos = 0;   // our position in the old string
        // Find the first meta-character
        int x = inputString.indexOf("<");
        int y = 0;
        if (x == -1) {
            return inputString;
        }
        // The loop ends once no '<' remains, because indexOf returns -1, which is less than pos.
        for ( ; x >= pos; pos = y + 1, x = inputString.indexOf("<", pos)) {
        	 if(x > 0){
 	             s.append(inputString.substring(pos, x));
 	             if(isAppendBlank){
 	            	 s.append(" ");
 	             }
 	        }
            y = inputString.indexOf(">", x);
            if (y < 0) {
                // There is no match
                s.append(inputString.substring(x));
                break;
            }
        }
        // Text after the last tag.
        if ((y >= 0) && (y + 1 < inputString.length())) {
        	 s.append(inputString.substring(y + 1));
        }
        return s.toString().trim();
	}
	/**
	 * If the plain text is longer than high, cut at the last space between low and high, or at
	 * high if there is none. HTML input is cut at the matching position, and the tags after the
	 * cut are appended.
	 */
	public static String truncateNicely(String text, int low, int high,String truncateString) { 
        // strip the HTML from the text, and figure out how long it is. 
        String plainText = removeHTML(text,false); 
        Boolean htmlFlag = false; 
        if (plainText.length() < text.length()) { 
            htmlFlag = true; 
        } 
        if (high < low) { 
            high = low; 
        } 
        if (plainText.length() > high) { 
            String temp = null; 
                // Find the last word break before high... 
                int pt = plainText.lastIndexOf(' ',high); 
                if (pt >= low) { 
                    // We were able to find a good word split... 
                    temp = plainText.substring (0, pt); 
                } 
                else { 
                    // We have to just chop mid-word... 
                    pt = high; 
                    temp = plainText.substring (0, pt); 
                } 
            if (htmlFlag) { 
                // How much of the HTML string containing this text is necessary? 
                // the end of the first pt plain characters in the HTML string (tags skipped, leading blanks trimmed)
                int n = 0, i = 0;
                // Count visible characters, skipping tags and leading blanks the way the trimmed
                // removeHTML does, until pt are counted. i ends as the cut index in the HTML.
                for (; i < text.length() && n < pt; i++) {
                    if (text.charAt(i) == '<' && text.indexOf('>', i) > 0) {
                        i = text.indexOf('>', i);
                    } else if (n > 0 || text.charAt(i) > ' ') {
                        n++;
                    }
                }
                pt = i;
                temp = text.substring(0, pt); 
                // Tags after the cut, such as closing tags, are kept; their text is dropped.
                temp = temp +truncateString + extractHTML(text.substring(pt)); 
            } 
            else { 
                temp = temp + truncateString; 
            } 
            return temp; 
        } 
        else { 
            return text; 
        } 
    } 
	
	/**
	 * Keeps only the "<...>" spans and drops the text, along with any unclosed trailing '<'. Input
	 * with no '<' at all is returned unchanged.
	 */
	public static String extractHTML(String inputString) {
		if (inputString == null) return ""; 
	    StringBuffer s = new StringBuffer(inputString.length()); 
	     int pos = 0;   // our position in the old string 
	     // Find the first meta-character 
	     int x = inputString.indexOf("<"); 
	     int y = 0; 
	     if (x == -1) {
	         return inputString;
	     }
	     // Now, cruise through the string and keep only the tags. 
	     for ( ; x >= pos; pos = y + 1, x = inputString.indexOf("<", pos)) { 
	         // Look for the next metachar 
	         y = inputString.indexOf(">", x); 
	         if (y >= 0) { 
	             s.append(inputString.substring(x, y + 1)); 
	         } else { 
	             break; 
	         } 
	     } 
	     return s.toString(); 

		
	}

}
