package com.dallenor.hundredtoone.data;

/**
 * A question put to the players; their answers become future games.
 */
public class Survey {

	private int id;
	private String question;

	public Survey(int id, String question) {
		this.id = id;
		this.question = question;
	}

	public int getId() {
		return id;
	}

	public String getQuestion() {
		return question;
	}
}
