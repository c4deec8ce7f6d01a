package calrira.parser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

/**
 * Used to extract the actual line from the source (the un-tokenized source) so
 * that an error message can contain the line with the problem.
 */
public class LineFinder {
		private LineNumberReader reader;
		
		public LineFinder(Reader r) {
			reader = new LineNumberReader(r);
			reader.setLineNumber(1);
		}
		
		public String getLine(int lineNumber) {
			String result=null;
			try {
				
				while (reader.getLineNumber() <= lineNumber) {
					result=reader.readLine();
					// The lexer also ends a line at a form feed, so its line can lie past the end.
					if (result == null) break;
				}
				reader.close();
			} catch (IOException ioe) {
			}
			return result;
		}
		
		/**
		 * Returns the given line followed by a line with a caret under the
		 * given position, or null if the line could not be read.
		 */
		String getLineWithPointer(int lineNumber, int position) {
			String line = getLine(lineNumber);
			if (line != null) {
				StringBuffer sb = new StringBuffer(position + 1);
				for (int i = 0; i < position; i++) {
					sb.append(' ');
				}
				line += "\n";
				line += sb.append('^');
			}
			return line;
		}

}
