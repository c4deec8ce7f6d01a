package calrira.android;

import android.widget.MultiAutoCompleteTextView;

/**
 * Tokenize variables, usually for autocompletion.  This class is a singleton.
 * 
 *
 */

public class VariableTokenizer implements MultiAutoCompleteTextView.Tokenizer {

	/**
	 * One shared instance is enough, because the class has no state.
	 */
	public static VariableTokenizer INSTANCE = new VariableTokenizer();
	
	private VariableTokenizer() {}

	@Override
	public int findTokenEnd(CharSequence text, int cursor) {
	    int len = text.length();

	    // At the end of the text, returns the position after the last character. Empty text
	    // gives 0.
	    if (cursor + 1 >= len) {
	        cursor = len;
	    } else {
	        char c = text.charAt(cursor+1);

	        // The token grows only if the next character can start a name. A digit there leaves
	        // cursor unchanged.
	        if (Character.isLetter(c) || c == '_') {
	        	
	            for (int i = cursor + 1; i < len; i++) {
	                c = text.charAt(i);
	                if (!(Character.isLetterOrDigit(c) || c == '_')) {
	                    // Example: in "x=abc+1" with cursor 2, the scan stops at '+' at index 5
	                    // and returns 5.
	                    cursor = i;

	                    return cursor;
	                }
	            }
	            // Reached the end of the text.
	            cursor = len;
	        }
	    }

	    return cursor;
	}

	/**
	 * Find the start of the variable name that ends at the cursor.
	 */
	@Override
	public int findTokenStart(CharSequence text, int cursor) {
		if (cursor == 0) {
			cursor = 0;
		} else {
			// Example: in "x=ab1" with cursor 5, the scan back stops at '=' at index 1 and returns
			// 2.
			char c = text.charAt(cursor - 1);

			// If we just typed in a digit or letter or underscore, move cursor
			// back to see if we have a variable name.
			if (!(Character.isLetterOrDigit(c) || c == '_')) {
				// Right after a non-name character the token is empty, so start equals cursor.
				return cursor;
			}
			
			int len = text.length();			

			// Iterate backwards to find beginning.
			for (int i = cursor - 1; i >= 0; i--) {
		        c = text.charAt(i);
		        if (!(Character.isLetterOrDigit(c) || c == '_')) {
		            cursor = i + 1;
		            return cursor;
		        }
		    }
			
			// If we got to the beginning, move cursor to position 0.
			cursor = 0;
		}

	    return cursor;
	}

	/**
	 * Terminate the token by simply appending a space.
	 */
	@Override
	public CharSequence terminateToken(CharSequence text) {
	    // The plus concatenation yields a plain String, so any spans on text are not kept.
	    return text + " ";
	}
}
