package calrira.security;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Filters an enumeration of Permissions down to those whose
 * PermissionType implies a given PermissionType.
 */

public class PermissionTypeFilter implements Enumeration<Permission> {

  private Permission nextPermission;

  private Enumeration<Permission> origEnum;

  private PermissionType filtPT;


  public PermissionTypeFilter(Enumeration<Permission> origEnum,
                              PermissionType filtPT) {
    this.origEnum = origEnum;
    this.filtPT = filtPT;
    // Prefetches, so hasMoreElements is exact from construction onward.
    advanceToNext();
  }

  @Override
  public boolean hasMoreElements() {
    return (nextPermission != null);
  }

  @Override
  public Permission nextElement() {
    if (nextPermission == null)
      throw new NoSuchElementException
        ("PermissionTypeFilter.nextElement: Requested nonexistent element");
    Permission retVal = nextPermission;
    advanceToNext();
    return retVal;
  }

  private void advanceToNext() {
    // Until a Permission is found that implies the PT, loop.
    while (origEnum != null && origEnum.hasMoreElements()) {
      Permission retPerm = origEnum.nextElement();
      if (retPerm.getPermissionType().implies(filtPT)) {
        nextPermission = retPerm;
        return;
      }
    }

    // Fall through when no next element
    nextPermission = null;
    // Dropping the source enumeration makes later calls end at once.
    origEnum = null;
  }
}
