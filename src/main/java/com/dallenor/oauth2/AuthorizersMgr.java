/*
 * Holds one instance of each sign-in method and looks them up by internal code.
 */
package com.dallenor.oauth2;

import android.content.Context;

public class AuthorizersMgr {

	private Authorizer[] authorizers;

	public AuthorizersMgr(final Context context) {
		authorizers = new Authorizer[] {
			new AuthorizerGoogleToken(context),
			new AuthorizerGoogle(context),
			new AuthorizerVkontakte(context),
			new AuthorizerFacebook(context),
			new AuthorizerNone(context),
		};
	}

	/**
	 * Returns the first authorizer whose code matches, or null if none does.
	 */
	public Authorizer findByCode(String code) {
		Authorizer ret = null;
		for (Authorizer a: authorizers) {
			if (a.getInternalCode().equals(code)) {
				ret = a;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the field array itself, in constructor order.
	 */
	public Authorizer[] allAuthorizers() {
		return authorizers;
	}
}
