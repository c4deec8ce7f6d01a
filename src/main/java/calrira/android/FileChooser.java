/*
 * Shows the entries of one directory in a list, lets the user walk into subdirectories and returns
 * the canonical path of a picked file as a result extra. onCreate picks a starting directory and
 * calls populateList, which fills the shared list array that backs the adapter. onListItemClick
 * indexes into that same array, so the two must stay in step. Picking a directory swaps
 * currentDirectory and rebuilds the list, while picking a file finishes the activity. Directories
 * that can't be created or read raise an alert dialog.
 */
package calrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class FileChooser extends ListActivity {

  /**
   * Intent extra key under which the picked file's canonical path is returned.
   */
  public static final String FILE_KEY = "FILE_KEY";

  public static final int LOAD_FILE = 1001;

  public static final int SAVE_FILE = 1002;

  private File currentDirectory = null;
  /**
   * Same array handed to the adapter, so a click position indexes it directly; slot 0 holds the
   * parent directory when one exists.
   */
  private File[] list;

  /**
   * Sorts by name only and case-sensitively, so directories and files are mixed and "B" comes
   * before "a".
   */
  private static final Comparator<File> fileComparator = new Comparator<File>() {
    public int compare( File f1 , File f2 ) {
      return f1.getName().compareTo( f2.getName() );
    }
  };

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    initDirectory();

    populateList();

    if (list != null && list.length > 0) {
      setSelection(0);
    }
  }

  private void initDirectory() {
    File extdir = Environment.getExternalStorageDirectory();

    // Let's see if the calrira directory exists.

    currentDirectory = new File( extdir, "calrira" );

    // Creation is tried only when the folder is missing; on failure the storage root is used, and
    // "/" is used if that root doesn't exist either.
    if (!currentDirectory.exists() && !currentDirectory.mkdirs() ) {
      makeAlertBox( currentDirectory.getAbsolutePath() );
      currentDirectory = extdir;
      if ( !currentDirectory.exists() ) {

        // External storage is unavailable too; fall back to the root directory.
        makeAlertBox( currentDirectory.getAbsolutePath() );
        currentDirectory = new File( "/" );
      }
    }
  }

  private void populateList() {
    // listFiles gives null when the path is not a readable directory.
    list = currentDirectory.listFiles();

    // If it's null, the directory could not be read (for example, the
    // SD card is not available).
    if ( list != null ) {
      Arrays.sort( list , fileComparator );

      // put the parent directory at the top of the list if there is one
      File parent = currentDirectory.getParentFile();

      if (parent != null) {
        // With three entries, newList has four: entries go to slots 1 to 3 and the parent to slot
        // 0. At "/" getParentFile is null, so no parent entry is added.
        File[] newList = new File[list.length + 1];
        System.arraycopy(list, 0, newList, 1, list.length);
        list = newList;
        list[0] = parent;
      }
      setListAdapter( new ArrayAdapter<File>(this,
        android.R.layout.simple_list_item_1, list));

      setTitle(currentDirectory.toString());
    } else {
      // Couldn't access filesystem
      makeAlertBox( currentDirectory.getAbsolutePath() );
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    if (list != null) {
      File f = list[position];

      // if it's a directory, go into it
      if (f.isDirectory()) {
        currentDirectory = f;
        // If the new directory can't be read, list becomes null and later clicks are ignored.
        populateList();
        return;
      }

      // if it's a file, return its path
      if (f.isFile()) {
        Intent result = new Intent();
        try {
          // getCanonicalPath resolves the path fully and can throw IOException, which yields
          // RESULT_CANCELED instead.
          result.putExtra(FILE_KEY, f.getCanonicalPath());
          setResult(Activity.RESULT_OK, result);
        } catch (IOException e) {
          setResult(Activity.RESULT_CANCELED, result);
        }
        finish();
      }
    }
  }

  private void makeAlertBox( String path )
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("Could not access directory "+path+".\n" +
                       "Is your SD card installed and available?  File saving and loading will not be possible (other than to internal storage) until this is resolved." +
                       "  (Perhaps your device is connected to your computer with a USB cable, which makes the SD card unavailable?) ")
      .setCancelable(true)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // Only dismisses the dialog; initDirectory has already moved on to its fallback.
          dialog.cancel();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }
}
