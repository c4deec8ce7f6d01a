package calrira.security;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Source of the built-in ContentCollections, which need not be defined
 * anywhere: Everything and the collections that imply every resource of one
 * kind (files, file URLs, Java access, class variables, expression
 * construction), each under its own name.
 */
public class MagicCollectionSource implements Source<ContentCollection> {

  private static final Hashtable<String, ContentCollection> collections =
    new Hashtable<String, ContentCollection>();

  static {
    add(Everything.INSTANCE);
    add(FileCollection.INSTANCE);
    add(FileURLCollection.INSTANCE);
    add(NewJavaCollection.INSTANCE);
    add(CallJavaCollection.INSTANCE);
    add(StaticJavaCollection.INSTANCE);
    add(ClassVariableCollection.INSTANCE);
    add(ConstructExpressionCollection.INSTANCE);
  }

  private static void add(ContentCollection c) {
    collections.put(c.getName(), c);
  }

  public ContentCollection get(String name) {
    return collections.get(name);
  }

  public Enumeration<String> getNames() {
    return collections.keys();
  }

  public String getName() { return "MagicCollectionSource"; }
}
