package calrira.parser;

import calrira.expr.Environment;
import calrira.expr.CalriraSecurityException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Manages include of Calrira code files (or other files) from
  * resources, URLs, the current directory or a list of include
  * directories with the "include" command.
  */

public class BasicIncludeManager implements IncludeManager
{
	private static final boolean DEBUG = false;

	/**
	 * The resource directory holding Calrira's standard library.  This directory
	 * is searched as a fallback if a file cannot be found elsewhere.
	 */
	private static final String STANDARD_LIBRARY = "/stdlib/";
	
	/**
	 * The resource directory holding the samples included with Calrira.  This
	 * directory is used as a fallback if a file cannot be found in
	 * STANDARD_LIBRARY.  That way, the user just needs to use a path like
	 * "transform/cantor.calrira" instead of "samples/transform/cantor.calrira".
	 */
	private static final String SAMPLES_LIBRARY = "/samples/";


	/**
	 * The names of code resources that have been already included so they're not included again.
	 */
	private Hashtable<String, String> included;
	
	/**
	 * The list of paths that we try to use while getCodeSource()ing files.
	 */
	private Vector<File> includePath;

	public BasicIncludeManager()
	{
		included = new Hashtable<String, String>();
		// Capacity for one entry, the working directory. If a SecurityManager refuses to read
		// user.dir, the path starts empty, and only resource, URL and relative-to-source lookups
		// can succeed.
		includePath = new Vector<File>(1);
		
		// Add the user's default directory to the search path
		try
		{
			prependPath(System.getProperty("user.dir"));
		}
		catch (SecurityException se)
		{}
	}

	/**
	 * Looks up the file with the specified name (probably relative) as a
	 * resource, absolute URL, URL relative to the path specified by the
	 * CodeSource argument, URL relative to one of the "include paths"
	 * in this BasicIncludeManager, and so forth.
	 * 
	 * @param name The name of the file to try to resolve.  This is typically a name given as
	 * an argument of the Calrira "include" command. This may be a path relative to some
	 * other location.
	 * @param encoding the name of the character encoding of the file (or null if default).
	 * @param source the CodeSource from which we may be asking to open a file.  If this
	 * is non-null, then it may provide the URL of this particular CodeSource,
	 * allowing files to be included relative to that URL.
	 * @return the CodeSource object of this resource, or null if it cannot be found.
	 * @throws AlreadyIncludedException if the resource has already been included.  This is not
	 * actually an error condition.
	 * @throws CannotIncludeException if the file cannot be opened.
	 * @throws CalriraSecurityException if we're not allowed to include.
	 */
	public CodeSource getCodeSource(String name, String encoding, CodeSource source, Environment env)
	throws AlreadyIncludedException, CannotIncludeException, CalriraSecurityException
	{
		CodeSource codeSource;
		
		// Permission is checked before the repeat test, so a refused environment throws
		// CalriraSecurityException even for a name already included.
		env.getSecurityHelper().checkUse();
		
		// The included table is keyed both by names as callers gave them and by resolved URL
		// strings. A repeat is caught here by name or later by URL.
		if (included.get(name) != null)
			throw new AlreadyIncludedException();

		// First, see if this file is explicitly named at the resource path.
		if (name.startsWith("/"))
			codeSource = getCodeSourceAsResource(name, encoding, env);
		else
			codeSource = getCodeSourceAsResource("/" + name, encoding, env);
		
		// Search order is: classpath resource, absolute URL, URL relative to the including source,
		// include directories, standard library, then samples. The first hit wins, and an
		// AlreadyIncludedException from any step ends the whole search.
		if (codeSource == null)
		{
			// See if it's a URL
	
			codeSource = getCodeSourceAsURL(name, encoding, env);
			
			if (codeSource == null)
			{
				
				// See if it's a URL relative to a currently loaded CodeSource
				if (source != null)
					codeSource = getCodeSourceRelativeToCurrent(name, encoding, source, env);
				if (codeSource == null)
				{
					// See if it's a file relative to one of the include
					// paths we currently have.
					codeSource = getCodeSourceAsRelativePath(name, encoding, env);

					if (codeSource == null)
					{
						// See if it's in the included standard library.
						codeSource = getCodeSourceAsResource(
							STANDARD_LIBRARY + name, encoding, env);
						
						if (codeSource == null)
						{
							// See if it's an example.  The user might be calling
							// a library included with the distribution.
							codeSource = getCodeSourceAsResource(
								SAMPLES_LIBRARY + name, encoding, env);
						}
					}
				}
			}
		}
		
		return codeSource;
	}

	/**
	 * Looks up the file with the specified name (probably relative) as a
	 * resource and return a CodeSource for it, or null if it cannot
	 * be found.
	 */
	private CodeSource getCodeSourceAsResource(String name, String encoding, Environment env)
		throws AlreadyIncludedException, CannotIncludeException, CalriraSecurityException
	{
		// The name always starts with a slash here, so getResource resolves it from the classpath
		// root rather than relative to this class's package.
		URL url = this.getClass().getResource(name);
		
		CodeSource csource = null;
		
		if (url != null)
		{
			if (included.get(url.toString()) != null)
				throw new AlreadyIncludedException();
			
			csource = getCodeSourceAsURL(url, encoding, env);
			// The name recorded carries the leading slash or library prefix. Later repeats of the
			// bare name are therefore caught by the URL key instead.
			if (csource != null)
				included.put(name, url.toString());
		}
		
		return csource;
	}
	
	/**
	 * Looks up the URL with the specified encoding and returns a CodeSource
	 * object pointing to it, or returns null if it cannot be found.
	 */
	private CodeSource getCodeSourceAsURL(URL url, String encoding, Environment env)
	throws AlreadyIncludedException, CannotIncludeException, CalriraSecurityException
	{
		if (included.get(url.toString()) != null)
			throw new AlreadyIncludedException();
			
		// We are going to attempt to open a URL so make sure we
		// have permission to do so.
		env.getSecurityHelper().checkRead(url);

		try
		{

			// Use the URLConnection technique of opening the connection
			// as this lets us find the encoding from the content-type.

			URLConnection connection = url.openConnection();		
			
			// Get the encoding if we don't already know it.
			if (encoding == null)
			{
				String contentType = connection.getHeaderField("Content-Type");
				
				if (contentType != null)
				{
					int startLocation = 
						contentType.indexOf("charset=");
					if (startLocation != -1)
					{
						// Example: for a Content-Type of "text/plain; charset=UTF-8",
						// startLocation lands on the "c", adding 8 skips past "charset=", and the
						// encoding becomes "UTF-8".
						startLocation += 8; // = "charset=".length();
						
						encoding =
							contentType.substring(
								startLocation).split(";", -1)[0].replace("\"", "").trim();
						
						// If it's length 0, set to null
						if (encoding.length() == 0)
							encoding = null;
					}
				}
			}


			// Open a specific encoding if one is set.  Otherwise,
			// use the default.

            InputStream inStream = connection.getInputStream();
		    if (inStream == null)
		    {
		    	throw new CannotIncludeException(url.toString(), "Input stream is null for " + url);
		    }
			// An unknown encoding name makes InputStreamReader throw UnsupportedEncodingException,
			// an IOException. It is reported as CannotIncludeException below.
			InputStreamReader streamReader;
			try
			{
				streamReader =
				(encoding == null)
					? new InputStreamReader(inStream)
				: new InputStreamReader(inStream, encoding);
			}
			catch (IOException e)
			{
				inStream.close();
				throw e;
			}

			int bufferSize = 32768;
			BufferedReader reader = 
				new BufferedReader(streamReader, bufferSize);

			included.put(url.toString(), url.toString());
			return new URLCodeSource(url, reader, encoding);
		}
		catch (IOException e)
		{
			throw new CannotIncludeException(url.toString(), e.toString());
		}
	}

	/**
	 * Tries to create a new URL from the specified name and look it up
	 * as a file with the specified encoding.  Returns the CodeSource
	 * for this file, or null if it cannot be found.
	 */
	private CodeSource getCodeSourceAsURL(String name, String encoding, Environment env)
	throws AlreadyIncludedException, CannotIncludeException, CalriraSecurityException
	{
		URL url = null;
		CodeSource csource = null;
		
		try
		{
			// Names without a protocol, such as "lib/x.calrira", throw MalformedURLException here
			// and fall through to the next search step.
			url = new URL(name);
		}
		catch (MalformedURLException e)
		{
			// Not a URL.
			return null;
		}
		
		csource = getCodeSourceAsURL(url, encoding, env);
		if (csource != null)
			included.put(name, url.toString());

		return csource;
	}
	
	/**
	 * Looks up the file with the specified relative name as a path relative
	 * to one of the current include paths, and returns the resulting
	 * CodeSource object.  Returns null if it can't be found.
	 */
	private CodeSource getCodeSourceAsRelativePath(String name, String encoding, Environment env)
	throws AlreadyIncludedException, CannotIncludeException, CalriraSecurityException
	{
		int size = includePath.size();
		
		// Directories are tried from the front, so the most recently prepended one wins. A file
		// that cannot be opened moves on to the next directory, but AlreadyIncludedException is
		// not caught and ends the search.
		for (int i=0; i<size; i++)
		{
			File dir = includePath.elementAt(i);

			File file = new File(dir, name);
			
			URL url = null;
			try
			{
				url = file.toURL();
			}
			catch (MalformedURLException e)
			{
				continue; // on to the next element of the path
			}
			
			CodeSource csource;
			try
			{
				csource = getCodeSourceAsURL(url, encoding, env);
				if (csource == null)
					continue; // on to the next element of the path
			}
			catch (CannotIncludeException cannotInclude)
			{
				continue;
			}					
			
			// We have a CodeSource!
			included.put(name, url.toString());
			
			return csource;
		}
		
		// If we got here, we couldn't find the file at all so return null
		return null;
	}

	/**
	 * Looks up the file with the specified name as a URL specified relative
	 * to the URL in the given CodeSource object.  Returns null if the
	 * code cannot be found.
	 * <p>
	 * This enables us to do relative inclusions relative to the current
	 * file being loaded.  For example, if we are loading the URL
	 * <pre>
	 *     http://data.example/units.txt
	 * </pre>
	 * and it includes "units-mksa.txt", that name is resolved as the URL
	 * <pre>
	 *     http://data.example/units-mksa.txt
	 * </pre>
	 * rather than as a relative directory path.
	 */
	private CodeSource getCodeSourceRelativeToCurrent(String name, String encoding, 
		CodeSource currentCode, Environment env)
		throws AlreadyIncludedException, CannotIncludeException, CalriraSecurityException
	{
		URL currentURL = currentCode.getURL();
		CodeSource csource = null;
		
		// A source with no URL gives null, so the search continues with the include paths.
		if (currentURL != null)
		{
			// If we have a URL associated with this code, resolve it
			// relative to the current URL.
			URL newURL;
			
			try
			{
				newURL = new URL(currentURL, name);
			}
			catch (MalformedURLException e)
			{
				return null;
			}
			
			try
			{
				csource = getCodeSourceAsURL(newURL, encoding, env);
			}
			catch (CannotIncludeException e)
			{
				// Not found beside the current source: the include paths are tried next.
			}
		}

		return csource;
	}

	/**
	 * Add the specified path to front of the search path for code sources.
	 */
	public void prependPath(String path)
	{
		File file = new File(path);
		// Prepended directories are searched before the working directory added at construction.
		includePath.insertElementAt(file, 0);
	}
	
	/**
	 * Add the specified path to end of the search path for code sources.
	 */
	public void appendPath(String path)
	{
		File file = new File(path);
		includePath.addElement(file);
	}
}
