package calrira.security;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Source of the built-in Groups, which need not be defined anywhere:
 * currently only Everyone ("EVERYONE").
 */
public class MagicGroupSource implements Source<Group> {

  public Group get(String name) {
    return Everyone.INSTANCE.getName().equals(name) ? Everyone.INSTANCE : null;
  }

  public Enumeration<String> getNames() {
    Vector<String> names = new Vector<String>(1);
    names.addElement(Everyone.INSTANCE.getName());
    return names.elements();
  }

  public String getName() { return "MagicGroupSource"; }
}
