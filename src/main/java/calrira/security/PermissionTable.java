package calrira.security;

import calrira.errors.Cat;
import calrira.errors.Log;
import calrira.errors.Sev;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This simple class maps a name to the list of Permissions stored
 * under that name.
 */

class PermissionTable {
  // we will use a hashtable to maintain the objects.
  private Hashtable<String, Vector<Permission>> theHash;

  /**
   * Starts with room for 100 names; the table rehashes once more than 75 are stored.
   */
  public PermissionTable() {
    theHash = new Hashtable<>(100, 0.75f);
  }

  /**
   * This method handles multiple permissions that may apply.
   */
  public void addObject(String name, Permission perm) {
    Vector<Permission> vec = theHash.get(name);
    if (vec != null) {
      // Duplicates are refused, so one removeObject call always clears a Permission from this
      // name.
      if (!vec.contains(perm))
        // these permissions will always be removed manually, and the following
        // statement ensures that all removal calls are actually necessary by
        // preventing duplicate permissions from being inserted.
        vec.addElement(perm);
    }
    else {
      // A new name always gets a list holding exactly one Permission, so stored lists are never
      // empty.
      vec = new Vector<>(1);
      vec.addElement(perm);
      theHash.put(name, vec);
    }

  }

  /**
   * Returns the first Permission stored under name that matches all the
   * passed values, or null if there is none.
   */
  public Permission getPermission(String name, Principal pr, Content c,
                                  PermissionType pt, boolean allow) {
    // Returns only the first match, so at most one Permission comes back even if several match.
    Vector<Permission> vec =  theHash.get(name);
    if (vec != null) {
      try {
        int ii = 0;
        // The size is read once. If the list shrinks meanwhile, elementAt throws, the throw is
        // logged, and the result is null.
        int vecSize = vec.size();
        while (ii<vecSize) {
          Permission tmp = vec.elementAt(ii);
          if (tmp.matches(pr) && tmp.matches(c) && tmp.matches(pt) &&
              tmp.matches(allow))
            return tmp;
          ii += 1;
        }
      }
      catch (ArrayIndexOutOfBoundsException e) {
        Log.message("CalriraPermissionManager.PermissionTable.getPermission",
                    Sev.WARNING, Cat.SecurityCode,
                    "CalriraPermissionManager.PermissionTable.getPermission: Concurrent modification.");
      }
    }
    return null;
  }

  /**
   * Returns true whenever the name is present, even if perm was not in its list. Emptied lists are
   * removed, which keeps the non-empty rule that the scans below rely on.
   */
  public boolean removeObject(String name, Permission perm) {
    if (theHash.containsKey(name)) {
      Vector<Permission> vec = theHash.get(name);
      vec.removeElement(perm);
      if (vec.size() == 0) {
        theHash.remove(name);
      }
      return true;
    }
    else
      return false;
  }

  // Returns the enumeration associated with key, or null if there isn't one.
  public Enumeration<Permission> getObjectEnumeration(String name) {
    // Returns null, not an empty enumeration, when the name is absent.
    Vector<Permission> vec = theHash.get(name);
    if (vec != null)
      return vec.elements();
    else
      return null;
  }

  public boolean hasPermission(
    String name, Principal pr, Content c, PermissionType pt
  ) throws DeniesAccessException {

    boolean retVal = false;
    Vector<Permission> vec = theHash.get(name);

    if (vec != null) {
      int vecSize = vec.size();
      // On a concurrent shrink the loop logs and stops. It returns true only if a match came
      // before.
      for (int ii = 0; ii<vecSize; ii++) {
        try {
          if (vec.elementAt(ii).representsPermission(pr, c, pt)) {
            retVal = true;
            break;
          }
        }
        catch (ArrayIndexOutOfBoundsException e) {
          Log.message("CalriraPermissionManager.PermissionTable.hasPermission",
                      Sev.WARNING, Cat.SecurityCode,
                      "CalriraPermissionManager.PermissionTable.hasPermission: Concurrent modification.");
          break;
        }
      }
    }

    return retVal;
  }


  /**
   * Returns a boolean value that indicates if this table has a Permission that
   * grants an implied Principal/PermissionType pair for any Content that
   * implies the passed Content.
   */
  public boolean hasPermissionAnywhere(Principal pr, Content c, PermissionType pt)
    throws DeniesAccessException {

    // Scans every name in the table, so the cost grows with the whole table.
    Enumeration<Vector<Permission>> en = theHash.elements();
    Vector<Permission> tmpVec;
    Permission tmpPer;
    Content tmpContent;
    int vecSize;

    // Iterate over each vector
    while (en.hasMoreElements()) {
      tmpVec = en.nextElement();
      // Only the first Permission's Content is tested. All entries under one key share that
      // content name. elementAt(0) relies on the rule that stored lists are never empty.
      if ( (tmpPer = tmpVec.elementAt(0)) != null &&
           (tmpContent=tmpPer.getContent()) != null &&
           (tmpContent.implies(c)) ) {
        // tmpPer.content implies c.  Iterate each vec component and return
        // if someone was granted permission pt.
        vecSize = tmpVec.size();
        for (int ii = 0; ii<vecSize; ii++) {
          try {
            if (tmpVec.elementAt(ii).representsPermission(pr, c, pt)) {
              return true;
            }
          }
          catch (ArrayIndexOutOfBoundsException e) {
            Log.message("CalriraPermissionManager.PermissionTable.hasPermissionAnywhere",
                        Sev.WARNING, Cat.SecurityCode,
                        "CalriraPermissionManager.PermissionTable.hasPermissionAnywhere: Concurrent modification.");
            break;
          }
        }
      }
    }

    // fall through to here and return false
    return false;
  }


  /**
   * Returns an enumeration of Permission objects whose Principal field
   * implies the passed Principal.<P>
   *
   * <code>this.createPrincipalEnumeration(pr);</code>
   * <code>  i.e. {perm | perm.getPrincipal().implies(pr) == true}</code>
   */
  Enumeration<Permission> createPrincipalEnumeration(Principal pr) {
    return new PrincipalEnumeration(pr);
  }

  /**
   * Used for quick iteration in this class.
   */
  private class PrincipalEnumeration implements Enumeration<Permission> {

    /**
     * Holds one element of lookahead, so hasMoreElements is exact; null means exhausted.
     */
    private Permission nextPermission;

    private Principal applicant;

    private Enumeration<Vector<Permission>> hashElems;

    private Vector<Permission> vec;

    /**
     * Index of the next unread Permission in vec; meaningful only while vec is non-null.
     */
    private int vecIndex;


    public PrincipalEnumeration(Principal applicant) {
      this.applicant = applicant;
      hashElems = theHash.elements();
      vec = null;
      vecIndex = -1;
      // Prefetches the first match, so an enumeration with no matches reports false at once.
      advanceToNextPermission();
    }

    @Override
    public boolean hasMoreElements() {
      return (nextPermission != null);
    }

    @Override
    public Permission nextElement() {
      if (nextPermission == null)
        throw new NoSuchElementException
          ("CalriraPermissionManager.PermissionTable.PrincipalEnumeration: "+
           "Requested nonexistent element");
      Permission retVal = nextPermission;
      advanceToNextPermission();
      return retVal;
    }

    private void advanceToNextPermission() {
      if (hashElems != null) {
        while (true) {
          if (vec != null) {
            if (vecIndex < vec.size()) {
              nextPermission = vec.elementAt(vecIndex++);
              break;
            }
            else
              vec = null;
          }

          if (!hashElems.hasMoreElements()) {
            vec = null;
            // Null hashElems marks the end, so later calls return null without touching the table.
            hashElems = null;
            nextPermission = null;
            break;
          }
          else {
            vec = hashElems.nextElement();
            // Guards against an empty list before elementAt(0).
            if (vec != null && vec.size() >= 1) {
              Permission perCheck = vec.elementAt(0);
              // Only the first Permission's Principal is tested for the whole list, which is taken
              // whole or skipped.
              if (perCheck.getPrincipal().implies(applicant)) {
                vecIndex = 0;
                continue;
              }
            }
            vec = null;
            continue;
          }
        }
      }
      else {
        nextPermission = null;
        vec = null;
      }
    }
  }
}
