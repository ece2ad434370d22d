package flex.compiler.linker;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.digest.Md5Crypt;

/**
 * The MD5-crypt hash ("$1$salt$hash", with a random salt) of the debug
 * password that the EnableDebugger tag carries; no password (null) is the
 * empty one.
 */
public class MD5Crypt
{
	public static String md5Crypt(String password)
	{
		try
		{
			// Each call draws a new random salt, so two hashes of one password differ.
			return Md5Crypt.md5Crypt((password == null ? "" : password).getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e.getMessage());
		}
	}
}
