package com.valdador.pwfl.administration.user;

import javax.persistence.Entity;
import javax.persistence.Id;

/** Stand-in for the platform's user. */
@Entity(name = "users")
public class User {

	@Id
	private String userName;
	private String number;

	protected User() {
	}

	public User(String userName, String number) {
		this.userName = userName;
		this.number = number;
	}

	public String getUserName() {
		return userName;
	}
}
