/*
 * Lists sign-in providers with one row per variant of each allowed authorizer, optionally limited
 * to those that can restore an account. Picking a row asks that authorizer for a login intent. The
 * intent is either started as an activity or used directly as the result, and a non-null result
 * intent is returned to the caller with RESULT_OK before the screen finishes.
 */
package com.dallenor.hundredtoone;

import android.content.Intent;
import android.os.Bundle;

import com.dallenor.oauth2.Authorizer;
import com.dallenor.oauth2.AuthorizersMgr;

import java.util.HashMap;
import java.util.Map;

public class SignInTypeActivity extends BaseListActivity {

	public static final String PARAM_ONLY_RESTORABLE = "onlyRestorable";
	
	private static int SIGN_IN_ACTIVITY_REQUEST_CODE = 100;

	private AuthorizersMgr aMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDescriptionText(getString(R.string.select_sign_in_provider));
		boolean onlyRestorable = false;
		// A missing intent or missing extras leave onlyRestorable false, so every allowed provider
		// is listed.
		if (getIntent() != null && getIntent().getExtras() != null) {
			onlyRestorable = getIntent().getExtras().getBoolean(PARAM_ONLY_RESTORABLE, false);
		}
		
		aMgr = new AuthorizersMgr(this);
		
		Authorizer[] authorizers = aMgr.allAuthorizers();
		
		for (Authorizer authorizer : authorizers) {
			if (authorizer.isAllowed()) {
				if (onlyRestorable) {
					if (!authorizer.canRestore()) {
						continue;
					}
				}
				// Each variant becomes its own row. The map keys are read back in onItemClicked
				// and, through getCommentKeyInObjInfo, by the base list.
				for (int i = 0; i < authorizer.getVariantsCount(); ++i) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("title", authorizer.getDisplayName());
					item.put("description", authorizer.getDisplayComment(i));
					item.put("param", authorizer.getVariantParam(i));
					item.put("authorizer", authorizer);
					addItem(item);
				}
			}
	    }
		
	}

	@Override
	public void onItemClicked(Map<String, ?> objectInfo) {
		Authorizer auth = (Authorizer) objectInfo.get("authorizer");
		Intent intent = auth.buildUserLoginIntent((String) objectInfo.get("param"));
		// A null intent leaves this screen open with nothing started.
		if (intent != null) {
			if (intent.getComponent() != null) {
				// activity will be called
				startActivityForResult(intent, SIGN_IN_ACTIVITY_REQUEST_CODE);
			} else {
				// result is available without starting an activity
				onAuthMethodResult(intent);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SIGN_IN_ACTIVITY_REQUEST_CODE) {
			onAuthMethodResult(data);
		}
	}
	
	/**
	 * Null data keeps this screen open. Any non-null intent finishes it with RESULT_OK, whatever
	 * resultCode the sign-in activity returned.
	 */
	private void onAuthMethodResult(Intent data) {
		if (data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Names the item key whose value the base list shows as the secondary text.
	 */
	@Override
	public String getCommentKeyInObjInfo() {
		return "description";
	}

	
}
