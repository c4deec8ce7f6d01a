package calrira.io;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

/**
 * Implementations may throw CalriraSecurityException to refuse the launch.
 */
public interface URLLauncher {
   // The last parameter, uncooked, is true if you don't want
   // Calrira to perform URL cooking, i.e., if you want the URL
   // to have the parameter syntax that you want.
   void launchURL(String urlStr, Environment env, boolean uncooked)
         throws CalriraSecurityException;
}
