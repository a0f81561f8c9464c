package com.dallenor.hundredtoone.data;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.CRC32;

/**
 * One answer of a game. A closed answer has no text, only the checksums of its spellings.
 */
public class Answer {

	private int id;
	private int points;
	private int[] crcs;
	private String text;
	private boolean answered = true;

	public Answer(int id, int points, int[] crcs, String text) {
		this.id = id;
		this.points = points;
		this.crcs = crcs;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public int getPoints() {
		return points;
	}

	public String getText() {
		return text;
	}

	public void open(String text) {
		this.text = text;
	}

	public boolean isAnswered() {
		return answered;
	}

	public void setNotAnswered() {
		answered = false;
	}

	/**
	 * Maps each capital letter to its small one by index, then compares the CRC32 of the UTF-8
	 * bytes with the checksums of this answer's spellings.
	 */
	public boolean checkCrc(String answer, char[] small, char[] capital) {
		char[] symbols = answer.toCharArray();
		for (int i = 0; i < symbols.length; i++) {
			for (int j = 0; j < capital.length && j < small.length; j++) {
				if (symbols[i] == capital[j]) {
					symbols[i] = small[j];
					break;
				}
			}
		}
		CRC32 crc = new CRC32();
		try {
			crc.update(new String(symbols).getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		for (int c : crcs) {
			if (c == (int) crc.getValue()) {
				return true;
			}
		}
		return false;
	}

	public static void sortByPointsAsc(Answer[] answers) {
		Arrays.sort(answers, new Comparator<Answer>() {
			@Override
			public int compare(Answer a, Answer b) {
				return Integer.compare(a.points, b.points);
			}
		});
	}
}
