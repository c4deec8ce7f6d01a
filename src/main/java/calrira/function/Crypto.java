package calrira.function;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

public class Crypto {

	/**
	 * Holds one MessageDigest per algorithm name, shared by all callers and threads.
	 */
	private static final Hashtable<String, MessageDigest> mdTable = new Hashtable<String, MessageDigest>();

	public static byte[] messageDigest(final String message, final String algorithm,
		final String encoding)throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{
		final byte[] buf = message.getBytes(encoding);
		return messageDigest(buf, algorithm);
	}

	public static byte[] messageDigest(final byte[] buf, final String algorithm)throws NoSuchAlgorithmException 
	{
		MessageDigest md;
			
		// The table lock ensures concurrent first calls for one algorithm create and store a
		// single instance.
		synchronized (mdTable) {
		
			// Try to look up the message digest for this algorithm
			md = mdTable.get(algorithm);
			if (md == null) {
			
				// Create a new message digest
				md = MessageDigest.getInstance(algorithm);
				mdTable.put(algorithm, md);
			}
		}

		// The digest instance is shared, so feeding data and reading the result must happen under
		// its own lock. The reset discards any leftover state before this message is fed in.
		synchronized (md) {
			md.reset();  // reset the digest
		
			// pass our data to be hashed
			md.update(buf);
		
			// The final byte array is the digest
			return md.digest();
		}
	}
}
