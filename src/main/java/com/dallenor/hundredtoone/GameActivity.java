/*
 * Plays one game, picked by the id in the launching intent. It loads the games list through
 * GamesCache, finds that game and fills the board with its question and answers. A typed answer is
 * checked in three steps: every character must be an allowed letter, the text must match some
 * answer's CRC, and then GamesCache asks for the final result. A valid answer plays a sound,
 * redraws the board and scrolls the opened row into view.
 */
package com.dallenor.hundredtoone;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallenor.hundredtoone.data.Answer;
import com.dallenor.hundredtoone.data.Game;
import com.dallenor.hundredtoone.sound.SoundManager;

public class GameActivity extends BaseBoardActivity {
	
	public static final String EXTRA_GAME_ID = "gameId";

	/**
	 * Sound keys registered with SoundManager in onCreate and used when playing.
	 */
	public static final int OPEN_LINE = 1;
	public static final int WRONG = 2;
	
	private TextView userAnswerText;
	private Game currentGame = null;

	private SoundManager soundMgr;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        enableAds(true);
        
        enableInput();
        
        userAnswerText = (TextView)findViewById(R.id.game_user_answer_text_id);
        userAnswerText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
       	 	@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onCheckClick();
				}
				// Returns true for every action, not just DONE, so the editor action is always
				// consumed.
				return true;
			}
		});
        
        Button check = (Button)findViewById(R.id.game_user_answer_button_id);
        check.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
        		onCheckClick();
			}
		});
        
        soundMgr = new SoundManager(this);
        soundMgr.addSound(OPEN_LINE, R.raw.line_open);
        soundMgr.addSound(WRONG,     R.raw.wrong);
        
        loadGames();
    }

	private void loadGames() {
    	GamesCache.LoadGamesListener listener = new GamesCache.LoadGamesListener() {

			@Override
			public void onRequestStarts() {
				showProgressDialog(R.string.progress_title_retreiving, 
		                    	   R.string.progress_msg_please_wait);
			}

			@Override
			public void onGamesLoaded(Game[] games) {
				hideProgressDialog();
				fillGame(games);
			}

			@Override
			public void onGamesError(int errorId) {
				networkingError(errorId);
				finish();
			}
		};
		
		
		GamesCache.loadGames(this, listener);
    }

	private void fillGame(Game[] games) {
		int gameId = getGameId();
		currentGame = null;
		for (Game game: games) {
			if (game.getId() == gameId) {
				currentGame = game;
				break;
			}
		}
		
		// The game may be missing from the loaded list; the screen then reports it and closes.
		if (currentGame == null) {
			networkingError(R.string.error_game_not_active);
			finish();
		} else {
			boardView.setAnswersCount(currentGame.getAnswers().length);
			
			initForCurrentGame();
			
			getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            );
			boardView.requestLayout();
		}
	}

	private int getGameId() {
		// Bundle.getInt returns 0 when the key is absent, so a missing extra looks for game id 0.
		return getIntent().getExtras().getInt(EXTRA_GAME_ID);
	}

	private void initForCurrentGame() {
		setQuestion(currentGame.getQuestion());
		
        Answer[] answers = currentGame.getAnswers();
        // Rows are filled in ascending point order, so a row index follows this sorted order.
        Answer.sortByPointsAsc(answers);
        
        int currentRow = 0;
        for (Answer answer: answers) {
        	boardView.setOpenedRow(currentRow, answer);
        	currentRow++;
        }
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(userAnswerText.getWindowToken(), 0);
	}

	private void onCheckClick() {
		if (currentGame == null) {
			networkingError(R.string.error_game_not_active);
			return;
		}
		
		String answer = userAnswerText.getText().toString();
		// Whitespace-only input counts as empty.
		if (answer.trim().equals("")) return;
		
		answer = answer.trim();
		
		if (!checkAnswerSymbols(answer)) return;
		
		checkAnswer(answer);
	}

	private boolean checkAnswerSymbols(String answer) {
		boolean result = true;
		
		// The small and capital strings are read position by position, so the capital string must
		// be at least as long as the small one.
		char[] symbolsSmall = getString(R.string.inner_letters_small).toCharArray();
		char[] symbolsCapital = getString(R.string.inner_letters_capital).toCharArray();
		
		char[] symbols = answer.toCharArray();
		StringBuilder invalids = new StringBuilder();
		for (int i = 0; i < symbols.length; i++) {
			boolean found = false;
			
			for (int j = 0; j < symbolsSmall.length; j++) {
				if (symbols[i] == symbolsSmall[j] || symbols[i] == symbolsCapital[j]) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				// Each bad character is listed as often as it occurs, separated by spaces; for
				// example, with only letters allowed, "ab1" lists "1".
				invalids.append(symbols[i]);
				invalids.append(" ");
			}
		}
		
		String erroneous = invalids.toString();
		if (erroneous.length() > 0) {
			result = false;
			
			showPopupDialog(getString(R.string.alert_title_error),
				        	getString(R.string.error_invalid_answer_symbols, erroneous.trim()),
				        	true, null);
		}
		
		return result;
	}

	private void checkAnswer(String answer) {
    	boolean crcFound = false;
    	
    	for (Answer candidate: currentGame.getAnswers()) {
    		// This local CRC match screens out answers that fit no candidate, so they are rejected
    		// without a server request.
    		crcFound = candidate.checkCrc(answer,
    				getString(R.string.inner_letters_small).toCharArray(),
    				getString(R.string.inner_letters_capital).toCharArray()
    		);
    		
    		if (crcFound) break;
    	}
    	
    	if (!crcFound) {
    		showAnswerInvalid(answer);
    	} else {    	
    		GamesCache.checkAnswer(answer, currentGame.getId(), this, new GamesCache.CheckAnswerListener() {
	    	
				@Override
				public void onRequestStarts() {
					showProgressDialog(R.string.progress_title_checking, 
        	                   R.string.progress_msg_please_wait);
				}
			
				@Override
				public void onError(int errorId) {
					networkingError(errorId);

					Runnable onAfterError = null;
					// For this error, the follow-up passed to the popup clears the games cache and
					// reloads, so the board gets fresh data.
					if (errorId == R.string.error_answer_already_exists) {
						onAfterError = new Runnable() {
							@Override
							public void run() {
								GamesCache.clear();
								loadGames();
							}
						};
					}

					showPopupDialog(getString(R.string.alert_title_error),
		                            getString(errorId),
		                            true, onAfterError
		            );
			
				}
			
				@Override
				public void onAnswerValid(int answerId, String answer) {
					hideProgressDialog();
					
					// Only a valid answer clears the input here. An invalid one is cleared in
					// showAnswerInvalid.
					userAnswerText.setText("");
    				showAnswerValid(answerId, answer);
				}
			
				@Override
				public void onAnswerInvalid(String answer) {
					hideProgressDialog();
    				showAnswerInvalid(answer);
				}
			});
		}
	}

	private void showAnswerInvalid(String ans) {
		if (PrefsStore.getSoundInvalid(this)) {
			soundMgr.playSound(WRONG);
		}
		
		Toast.makeText(this, getString(R.string.info_invalid_answer, ans), Toast.LENGTH_SHORT).show();
		userAnswerText.setText("");
		userAnswerText.requestFocus();
	}

	private void showAnswerValid(int answerId, String ans) {
		if (PrefsStore.getSoundValid(this)) {
			soundMgr.playSound(OPEN_LINE);
		}
		
		ScrollView sv = (ScrollView)findViewById(R.id.scroll_id);
		// The keyboard is hidden only when the scroll view is shorter than the board, so the row
		// can be scrolled into view.
		if (sv.getHeight() < boardView.getHeight()) {
			hideKeyboard();
		}
		
		// Refills every row from currentGame before the opened row is scrolled to and animated.
		initForCurrentGame();
		
		scrollToOpeningRow(answerId);
		animateOpeningRow(answerId);
	}
	
	private void scrollToOpeningRow(int answerId) {
		int idx = boardView.findAnswer(answerId);
		// A negative index means the answer is not on the board, and nothing scrolls.
		if (idx >= 0) {
			Rect rc = boardView.getAnswerRowPosition(idx);
			ScrollView sv = (ScrollView)findViewById(R.id.scroll_id);
			int scrollTop = sv.getScrollY();
			int scrollBottom = sv.getScrollY() + sv.getHeight();
			if (scrollTop > rc.top) {
				sv.scrollTo(0, rc.top);
			} else if (rc.bottom > scrollBottom) {
				// Aligns the row's bottom with the view's bottom. For example, with scrollY 200
				// and height 500, a row spanning 650 to 760 scrolls to 260.
				sv.scrollTo(0, rc.bottom - sv.getHeight());
			}
		}
	}

}
