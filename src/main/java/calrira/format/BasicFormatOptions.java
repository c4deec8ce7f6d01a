/*
 * Holds formatting options as key/value pairs, and resolves any key not set locally through the
 * chain of parent options. The typed getters all read through getObject and fall back to the
 * supplied default when the value is absent or of another type. Setters write only to the local
 * table.
 */
package calrira.format;

import java.util.Hashtable;

/**
 *  Formatting options stored in a Hashtable; keys not set here are
 *  looked up in the parent options, if any.
 */
public class BasicFormatOptions implements FormatOptions {
  private FormatOptions parent;
  private Hashtable<String, Object> hash;

  public BasicFormatOptions(FormatOptions parent) {
    this.parent = parent;
    // The table stays null until the first set, and until then lookups go straight to the parent.
    hash = null;  // Delay instantiation until we need the hashtable
  }

  public void setObject(String key, Object value) {
    if (hash == null) hash = new Hashtable<>(5);
    hash.put(key, value);
  }

  public Object getObject(String key) {
    Object ret = null;
    if (hash == null) {
      if (parent != null)
        ret = parent.getObject(key);
    }
    else {
      // A local entry shadows the parent's value for the same key.
      Object o = hash.get(key);
      if (o != null)
        ret = o;
      else if (parent != null)
        ret = parent.getObject(key);
    }
    return ret;
  }

  public Object getObject(String key, Object defaultValue) {
    Object ret = getObject(key);
    return ret != null ? ret : defaultValue;
  }

  public String getString(String key) {
    Object ret = getObject(key);
    return (ret instanceof String) ? (String) ret : null;
  }

  public String getString(String key, String defaultValue) {
    Object ret = getObject(key);
    return (ret instanceof String) ? (String) ret : defaultValue;
  }

  public void setString(String key, String value) {
   setObject(key, value);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object ret = getObject(key);
    // A value of another type yields the default: after setString(key, "true"), getBoolean(key,
    // false) returns false.
    return (ret != null && ret instanceof Boolean) ?
              ((Boolean)ret).booleanValue() : defaultValue;
  }

  public void setBoolean(String key, boolean value) {
    setObject(key, value ? Boolean.TRUE : Boolean.FALSE);
  }

  public int getInt(String key, int defaultValue) {
    Object ret = getObject(key);
    // Likewise only an Integer counts, so a stored String such as "4" gives the default.
    return (ret != null && ret instanceof Integer) ? ((Integer)ret).intValue() :
              defaultValue;
  }

  public void setInt(String key, int value) {
    setObject(key, new Integer(value));
  }

  public FormatOptions getParent() {
    return parent;
  }
}
