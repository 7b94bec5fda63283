package com.evrinex.search.precrawler.shard;

/**
 * This class is the generic exception class for pre-crawler's sharding operations.
 */
public class ShardException extends Exception
{

	/**
	 * Constructs a <code>ShardException</code> with <code>null</code>
	 * as its error message string.
	 */
	public ShardException()
	{
		// The message stays null, so anything logging this exception must not rely on getMessage
		// having text.
		super();
	}

	/**
	 * Constructs a <code>ShardException</code>, saving a reference
	 * to the error message string <code>s</code> for later retrieval by the
	 * <code>getMessage</code> method.
	 *
	 * @param		s   the detail message.
	 */
	public ShardException(String s)
	{
		// ShardManager throws this form itself when input breaks a sharding rule, such as an entry
		// with no feed; it carries no cause.
		super(s);
	}

	/**
	 * Constructs a <code>ShardException</code>, saving a reference
	 * to the error message string <code>s</code> and cause <code>throwable</code>
	 * for later retrieval by the <code>getMessage</code> method and
	 * <code>getCause</code> method respectively.
	 *
	 * @param    s				the detail message.
	 * @param    throwable    	the cause.  (A <tt>null</tt> value is permitted,
	 *    							and indicates that the cause is nonexistent or unknown.)
	 */
	public ShardException(String s, Throwable throwable)
	{
		super(s, throwable);
	}

	/**
	 * Constructs a <code>ShardException</code>, saving a reference
	 * to the cause <code>throwable</code> for later retrieval
	 * by the <code>getCause</code> method.
	 *
	 * @param    throwable    	the cause.  (A <tt>null</tt> value is permitted,
	 *    							and indicates that the cause is nonexistent or unknown.)
	 */
	public ShardException(Throwable throwable)
	{
		// processRawPartAtom wraps every other failure with this form, so the original exception
		// stays reachable through getCause.
		super(throwable);
	}
}
