package calrira.parser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * A way to store and save the recent history of the console window.
 */

public class HistoryManager {
	private Vector<HistoryPair> history;

	public HistoryManager() {
		history = new Vector<HistoryPair>();
	}

	public String getFrom(int index) {
		HistoryPair hp = history.elementAt(index);
		return hp.getFrom();
	}

	public String getTo(int index) {
		HistoryPair hp = history.elementAt(index);
		return hp.getTo();
	}

	public String getToString(int index) {
		HistoryPair hp = history.elementAt(index);
		String result = hp.getTo();
		if (result == null)
			result="";
		return result;
	}

	public String getEntireString(int index) {
		HistoryPair hp = history.elementAt(index);
		String arrowStr = " -> ";
		String to = hp.getTo();
		if (to == null || to.length() <=0)
			return hp.getFrom();
		return (hp.getFrom() + arrowStr + to);
	}

	/**
	 * Add this input / output pair to the history.
	 * @param from The text entered by the user
	 * @param to The result from Calrira.
	 */
	public void append(String from, String to) {
		HistoryPair hp = new HistoryPair(from, to);
		history.addElement(hp);
	}

	public int getSize() {
		return history.size();
	}

	/**
	 * Saves the history to the given file.
	 * @param f The file to save to
	 * @throws IOException if that file cannot be written to.
	 */
	public void save(File f) throws IOException {
		String fn = f.getPath();

		FileWriter fw = null;

		try {
			fw = new FileWriter(fn);
			int size = history.size();

			for (int i = 0; i < size; i++) {
				String str = getEntireString(i);
				fw.write(str + "\n\n");
			}
		} finally {
			if (fw != null)
				fw.close();
		}
	}

	private static class HistoryPair {
		private String from;
		private String to;

		public HistoryPair(String f_from, String f_to) {
			from = f_from;
			to = f_to;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

	}
}
