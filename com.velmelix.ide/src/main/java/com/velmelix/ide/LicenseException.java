/*
 * Unchecked error that start throws after it has reported a missing executable or a failed license
 * check.
 */
package com.velmelix.ide;

public class LicenseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/* package */LicenseException(String msg)
	{
		super(msg);
	}
}
