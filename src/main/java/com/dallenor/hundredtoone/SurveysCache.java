/*
 * Holds the surveys in one static list shared by all callers and reloads it from the server at
 * most once an hour, using a timestamp kept in preferences. loadSurveys serves the cached list
 * when it is fresh and non-empty; otherwise it requests getsurveys and parses lines of the form
 * "Survey: id;text". setSurveyAnswer posts an answer and drops that survey from the cache on
 * success, or when the server reports that the survey has ended. Listeners get onRequestStarts
 * before each request, and the remote callbacks arrive on the UI thread.
 */
package com.dallenor.hundredtoone;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallenor.hundredtoone.data.Survey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SurveysCache {

	public static interface LoadSurveysListener {
		public void onSurveysLoaded(Survey[] surveys);
		public void onSurveysError(int errorResourceId);
		public void onRequestStarts();
	}
	
	public static interface SetSurveyAnswerListener {
		public void onComplete();
		public void onError(int errorResourceId);
		public void onRequestStarts();
	}
	
	private static final String PREFS_GROUP = "reloadCache";
	private static final String LAST_TIME_SURVEYS = "lastTimeSurveys";
	private static final int RELOAD_INTERVAL = 60 * 60 * 1000;  // one hour
	
	/**
	 * Null until the first successful load; buildSurveys replaces it with a whole new list.
	 */
	private static List<Survey> surveys = null;
	
	public static void loadSurveys(final BaseNetworkActivity holder, final LoadSurveysListener listener) {
		final SharedPreferences prefs = holder.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);

		// An empty cached list always triggers a reload, even within the hour. The timestamp
		// outlives the process but the list does not, so after a restart the list is null and a
		// reload happens.
		if ((surveys != null && surveys.size() > 0)
				&& ((new Date()).getTime() - prefs.getLong(LAST_TIME_SURVEYS, 0) < RELOAD_INTERVAL)) {
			// data is too fresh to reload
			listener.onSurveysLoaded(getSurveys());
			return;
		}
		
		listener.onRequestStarts();
		
		// No extra arguments are sent, so signOrder names only keys that the remote layer adds
		// itself.
		holder.getRemoting().httpGameGet("getsurveys", new HashMap<String, String>(),
				new String[] {
					"action",
					"username",
					"protover",
				},
				new RemoteInteraction.RemoteInteractionCallback() {
					
					@Override
					public void onSuccess(String data) {
						buildSurveys(data);
						if (surveys != null) {
							   prefs.edit()
							      .putLong(LAST_TIME_SURVEYS, (new Date()).getTime())
							      .commit();
							listener.onSurveysLoaded(getSurveys());
						} else {
							listener.onSurveysError(R.string.error_internal);
						}
					}
					
					@Override
					public void onError(int errorResourceId) {
						listener.onSurveysError(errorResourceId);
					}
				});
	}
	
	public static void setSurveyAnswer(final int surveyId, final String answer, 
			final BaseNetworkActivity holder, final SetSurveyAnswerListener listener) {
		listener.onRequestStarts();
		
		Map<String, String> args = new HashMap<String, String>();
		args.put("answer", answer);
		args.put("survey_id", String.format("%d", surveyId));
		
		holder.getRemoting().httpGamePost("usersurveyanswer", args,
				new String[] {
					"answer",
					"action",
					"survey_id",
					"username",
					"protover",
				},
				new RemoteInteraction.RemoteInteractionCallback() {
					
					@Override
					public void onSuccess(String data) {
						// Breaking right after remove stops the loop from going on over a modified
						// list, which would throw ConcurrentModificationException.
						for (Survey survey : surveys) {
							if (survey.getId() == surveyId) {
								surveys.remove(survey);
								break;
							}
						}
						listener.onComplete();
					}
					
					@Override
					public void onError(int errorResourceId) {
						// An ended survey is also dropped from the cache, so it is not offered
						// again before the next reload.
						if (errorResourceId == R.string.error_survey_not_active) {
							for (Survey survey : surveys) {
								if (survey.getId() == surveyId) {
									surveys.remove(survey);
									break;
								}
							}
						}
						listener.onError(errorResourceId);
					}
				});
	}
	
	/**
	 * For example, the line "Survey: 12;Which fruit?" yields id 12 with text "Which fruit?". Lines
	 * that do not match are skipped, and find() lets text come before "Survey:".
	 */
	private static void buildSurveys(String data) {
		surveys = new ArrayList<Survey>();
		String[] items = data.split("\n");
		Pattern p = Pattern.compile("Survey: (\\d+);([^\n]+)");
		
		for (String item : items) {
			Matcher m = p.matcher(item);
			if (m != null && m.find()) {
				surveys.add(new Survey(Integer.parseInt(m.group(1)), m.group(2)));
			}
		}
	}
	
	private static Survey []getSurveys() {
	    return surveys.toArray(new Survey[surveys.size()]);
	}
	
}
