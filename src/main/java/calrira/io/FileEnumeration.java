package calrira.io;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A class that identifies file names starting at a top-level
 * file or directory.  Returns files before directories.
 *
 */
public class FileEnumeration implements Enumeration<File> {
	/**
	 * This flag only controls subdirectories found while scanning. A starting directory is always
	 * listed.
	 */
	private boolean    recursive;         // Should we recursively search for more files?

	private File       currentPath;       // The current directory we're scanning
	private File       nextFile = null;   // The next name we'll return
	private Vector<File> directories = null;  // Vector of directory names
	private Vector<File> files = new Vector<File>();

	/**
	 * The filename can be a directory or a filename.  If it is a
	 * directory and recursive is true, will search deeper in directory.
	 *
	 * @param recursive whether to recursively search directories for files
	 */
	public FileEnumeration(File filename, boolean recursive, Environment env) throws IOException, CalriraSecurityException {
		this.recursive = recursive;

		// The canonical form resolves "." and ".." before the read check.
		File t = new File(filename.getCanonicalPath());

		// Only the root is checked. Entries found beneath it are not checked one by one.
		env.getSecurityHelper().checkRead(t.toURL());

		currentPath = t;
		addPath(currentPath);
		// This fills nextFile so that hasMoreElements is correct right after construction.
		moveToNextFile();
	}

	public FileEnumeration(String filename, boolean recursive, Environment env) throws IOException, CalriraSecurityException {
		this(new File(filename), recursive, env);
		}

	/**
	 * Whether there are more elements to return.
	 *
	 * @returns true if nextElement can return yet another File object.
	 */
	public boolean hasMoreElements() {
		return (nextFile != null);
	}

	/**
	 * Returns the next File in the enumeration.
	 *
	 * @returns A File object.
	 * @throws NoSuchElementException if there are no more.
	 */
	public File nextElement() throws NoSuchElementException {
		if (nextFile == null) {
			throw new NoSuchElementException("FileEnumeration.nextElement called when hasMoreElements would have returned false.");
		}

		File t = nextFile;

		moveToNextFile();

		return t;
	}

	/**
	 * All queued files are returned before the next directory is listed, and directories
	 * themselves are never returned. Empty directories are passed over. nextFile ends null only
	 * when both queues are empty.
	 */
	private void moveToNextFile() {
		nextFile = null;

		do {
			if (files.size() > 0) {
				nextFile = files.elementAt(0);
				files.removeElementAt(0);
			} else if ((directories != null) && (directories.size() > 0)) {
				currentPath = directories.elementAt(0);
				directories.removeElementAt(0);

				String[] list = currentPath.list();
				// list() gives null for unreadable directories, and those are skipped without a
				// message.
				if (list != null) {
					int len = list.length;
					for (int x = 0; x < len; x++) {
						addPath(new File(currentPath, list[x]));
					}
				}
			}
		} while ((nextFile == null) && ((files.size() > 0) || ((directories != null) && (directories.size() > 0))));
	}

	/**
	 * Immediately add new path(filename or directory) to the current search.
	 * Files are queued after pending filenames, directories after pending directories.
	 */
	public void addPath(File newpath) {
		// The first directory ever added always creates the queue, even when not recursive. Later
		// ones are queued only when recursive, so a non-recursive scan returns just the root's own
		// files.
		if (newpath.isDirectory()) {
			if (directories == null) {
				directories = new Vector<File>();
				directories.addElement(newpath);
			} else if (recursive) {
				// Add to end of list so tasks in this directory are done first.
				directories.addElement(newpath);
			}
		} else {
			// Paths that do not exist are not directories, so they land here and are returned as
			// files.
			files.addElement(newpath);
		}
	}
}
