/*
 * Static checks for user-entered text: non-empty tests, int parsing and rejection of a fixed set
 * of symbols and spaces, plus a helper that strips everything except digits.
 */
package au.com.fenrinia.merchant.ext.extra_classes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringValidator {

	public static boolean isValid(String targetStr){
		boolean isValid = false;
		
		// null check
		if((targetStr != null)){
		    // length check
			if(targetStr.length() > 0){
				isValid = true;
			}
		}
		
		return isValid;
	}

	public static String makeNumeric(String targetStr){
		// Keeps only ASCII digits, so "12-34 a5" becomes "12345"; a null argument throws.
		return targetStr.replaceAll("[^0-9]", "");
	}

	public static boolean isValidInt(String targetStr){
		boolean isValid = false;

		// null and length check
		if((isValid(targetStr))){
			try {
			    // Values outside the int range, such as "99999999999", fail to parse and so return
			    // false.
			    Integer.parseInt(targetStr);
			    isValid = true;
			}catch(Exception ex){
			}
		}

		return isValid;
	}
	
	public static boolean isValidString(String targetStr){
		boolean isValid = true;
		
		Pattern pattern = null;
		Matcher matcher = null;
		
		// A single occurrence of any of these characters, including a space, makes the whole
		// string invalid.
		pattern = Pattern.compile("[~#@*+%{}<>\\[\\]|\"\\_^ ]");
		matcher = pattern.matcher(targetStr);
		if (matcher.find()) {
			isValid = false;
		}
		
		return isValid;
	}
	
}
