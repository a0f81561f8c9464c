/*
 * Decides whether to prompt the user about surveys, using two rules kept in preferences. A "later"
 * or "yes" choice suppresses prompts for four hours. A "no" choice records the highest survey id,
 * so only surveys with a larger id count as new. The setUserNotifyChoice methods store the user's
 * answer, and isSurveysNotifyRequired and isNewSurveys read it back.
 */
package com.dallenor.hundredtoone;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenor.hundredtoone.data.Survey;

import java.util.Date;

public class SurveysNotifyLogic {

	private static final String PREFS_GROUP = "surveysNotify";
	
	// part of shared preferences - user clicked "NO" on notify dialog
	// do not notify for all existing surveys
	// notify only for newer surveys 
	private static final String LAST_SURVEY_ID = "lastSurveyId";
	
	private static final String REMIND_LATER = "remindLater";
	private static final String REMIND_LATER_TIME = "remindLaterTime";
	
	/**
	 * In milliseconds.
	 */
	private static final long REMIND_LATER_INTERVAL = 4 * 60 * 60 * 1000; // 4 hours
	
	/**
	 * Returns true unless the remind-later flag is set and the stored time is at most four hours
	 * old. For example, with the flag saved at time T, it is false at T+3h and true at T+4h plus 1
	 * ms.
	 */
	public static boolean isSurveysNotifyRequired(Context context) {
		boolean required = true;
		
		if (getPrefs(context).getBoolean(REMIND_LATER, false)) {
			long lastTime = getPrefs(context).getLong(REMIND_LATER_TIME, 0);
			if ((new Date().getTime() - lastTime) <= REMIND_LATER_INTERVAL) {
				required = false;
			}
		}
		
		return required;
	}
	
	/**
	 * An empty array gives false. The stored id defaults to 0, so after it is reset any positive
	 * id counts as new; with 7 stored and a maximum of 9, the result is true.
	 */
	public static boolean isNewSurveys(Context context, Survey[] surveys) {
		boolean result = false;
		if (surveys.length != 0) {
			int maxId = getMaxSurveyId(surveys);
			int maxIdStored = getPrefs(context).getInt(LAST_SURVEY_ID, 0);
			if (maxId > maxIdStored) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Yes and Later store the same state: they clear the last id and start the four-hour wait.
	 */
	public static void setUserNotifyChoiceYes(Context context) {
		saveLastSurveyId(context, 0);
		saveRemindLater(context, true);
	}

	public static void setUserNotifyChoiceLater(Context context) {
		saveLastSurveyId(context, 0);
		saveRemindLater(context, true);
	}

	/**
	 * With an empty array this stores 0, the same as a reset.
	 */
	public static void setUserNotifyChoiceNo(Context context, Survey[] surveys) {
		saveLastSurveyId(context, getMaxSurveyId(surveys));
		saveRemindLater(context, false);
	}

	/**
	 * Returns 0 for an empty array or when no id is positive.
	 */
	private static int getMaxSurveyId(Survey[] surveys) {
		int maxId = 0;
		for (Survey surveyInfo : surveys) {
			if (surveyInfo.getId() > maxId) {
				maxId = surveyInfo.getId();
			}
		}
		return maxId;
	}
	
	private static void saveLastSurveyId(Context context, int id) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(LAST_SURVEY_ID, id);
		ed.commit();
	}
	
	private static void saveRemindLater(Context context, boolean val) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(REMIND_LATER, val);
		// The time is written only when the flag is turned on. While the flag is false,
		// isSurveysNotifyRequired ignores any stale time.
		if (val) {
			ed.putLong(REMIND_LATER_TIME, new Date().getTime());
		}
		ed.commit();
	}
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
	}
	
	
}
