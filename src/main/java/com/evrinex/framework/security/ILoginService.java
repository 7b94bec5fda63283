/*
 * Contract for login: authenticate a User by username or email, with or without a password, or by
 * email with a security question and answer. It also changes passwords, checks access to a target,
 * and logs a user out.
 */
package com.evrinex.framework.security;

public interface 
ILoginService
{	
	User 
	authenticateByUsername(String username, String password) 
		throws SecurityException;
	
	User 
	authenticateByUsername(String username)
		throws SecurityException;
	
	User
	authenticateByEmail( String email, String password ) 
		throws SecurityException;	
	
	User
	authenticateByEmail( String email ) 
		throws SecurityException;	
	
	User
	authenticateByEmailAndSequrityQuestionAndAnswer( String email, String sequrityQuestion, String answer ) 
		throws SecurityException;
	
	/**
	 * Returns a boolean result and may also throw UserDBUpdateException, which sets it apart from
	 * the authenticate methods.
	 */
	boolean
	updatePasswordByEmailAndSequrityQuestionAndAnswer( String email, String sequrityQuestion, String answer, String newPassword ) 
		throws SecurityException, UserDBUpdateException;
	
	boolean
	updatePasswordByEmail( String email, String newPassword ) 
		throws SecurityException, UserDBUpdateException;
	
	boolean 
	authorize(User user, String accessTarget)
		throws SecurityException;
	
	void
	logout(User user)
		throws SecurityException;
}
