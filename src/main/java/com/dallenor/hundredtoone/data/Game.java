/*
 * Holds one game's id, question, end date and optional comment, plus its answers in the order they
 * were added. GameDate only stores its three numbers and formats them.
 */
package com.dallenor.hundredtoone.data;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One question with its answers, as the server lists it.
 */
public class Game {

	public static class GameDate {
		private int day;
		private int month;
		private int year;

		public GameDate(int day, int month, int year) {
			this.day = day;
			this.month = month;
			this.year = year;
		}

		public String asString() {
			// Day and month are padded to two digits and the year is printed as is; the English
			// locale keeps the digits ASCII.
			return String.format(Locale.ENGLISH, "%02d.%02d.%d", day, month, year);
		}
	}

	private int id;
	private String question;
	private GameDate ends;
	private String comment = null;
	private ArrayList<Answer> answers = new ArrayList<Answer>();

	public Game(int id, String question, GameDate ends) {
		this.id = id;
		this.question = question;
		this.ends = ends;
	}

	public int getId() {
		return id;
	}

	public String getQuestion() {
		return question;
	}

	public GameDate getEnds() {
		return ends;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void addAnswer(Answer answer) {
		answers.add(answer);
	}

	/**
	 * Each call makes a new array, but the Answer objects in it are the game's own, so opening one
	 * through the array changes the game.
	 */
	public Answer[] getAnswers() {
		return answers.toArray(new Answer[answers.size()]);
	}
}
