package com.evrinex.framework.auth;

/**
 * A user name and password. Two users are equal when both their user names and passwords are
 * equal.
 */
public class User {

	protected String userName;
	protected String password;

	public User() {
	}

	public User(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof User)) {
			return false;
		}
		User other = (User) obj;
		return (userName == null ? other.userName == null : userName.equals(other.userName))
				&& (password == null ? other.password == null : password.equals(other.password));
	}

	@Override
	public int hashCode() {
		return 31 * (userName == null ? 0 : userName.hashCode()) + (password == null ? 0 : password.hashCode());
	}
}
