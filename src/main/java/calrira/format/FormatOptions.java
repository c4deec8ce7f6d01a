/*
 * Typed key-value store for formatting settings, keyed by names such as INDENT_SIZE and
 * INPUT_FORM; the int, boolean, string and object getters accept a dflt for a missing key.
 */
package calrira.format;

public interface FormatOptions {
   public void setInt(String key, int value);
   public int getInt(String key, int dflt);
   
   public void setBoolean(String key, boolean value);
   public boolean getBoolean(String key, boolean dflt);

   public void setString(String key, String value);
   public String getString(String key);
   public String getString(String key, String dflt);

   public void setObject(final String key, final Object value);
   public Object getObject(final String key);
   public Object getObject(final String key, final Object dflt);

   public FormatOptions getParent();
}
