/*
 * Signs a business in by checking the form locally and then calling API.loginBusiness, with this
 * activity as the listener for the answer. A success stores the login state in the default shared
 * preferences and finishes with RESULT_OK. Any error leaves the activity open and marks the
 * password field. The sign-up button opens SigupActivity for a result, and an account that comes
 * back is filled into the form and submitted straight away.
 */
package com.landadex.r4;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.landadex.r4.engine.API;
import com.landadex.r4.engine.Business;

/**
 * Business login. On success "loged" and "business" are stored and the business name is returned
 * to the caller under "business_name".
 */
public class LoginActivity extends SherlockActivity implements API.Listenner<Business> {

	EditText email;
	EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Both fields must be bound here, before any click can reach attemptLogin or a sign-up
		// result can reach onActivityResult.
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		findViewById(R.id.sign_up_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is the one onActivityResult checks for; other codes are ignored
				// there.
				startActivityForResult(new Intent(LoginActivity.this, SigupActivity.class), 1);
			}
		});
	}

	/**
	 * Same checks as the sign-up form: empty email, no '@', empty password.
	 */
	void attemptLogin() {
		// Clears errors from the previous attempt. The checks below stop at the first failure, so
		// only one field carries an error. For example, "frutas.landadex.com" with an empty
		// password marks only the email as invalid.
		email.setError(null);
		password.setError(null);
		String mail = email.getText().toString();
		String pass = password.getText().toString();

		if (mail.isEmpty()) {
			email.setError(getString(R.string.error_field_required));
			email.requestFocus();
		} else if (!mail.contains("@")) {
			email.setError(getString(R.string.error_invalid_email));
			email.requestFocus();
		} else if (pass.isEmpty()) {
			password.setError(getString(R.string.error_field_required));
			password.requestFocus();
		} else {
			// The answer comes back later through onRecive or onError on this same activity.
			API.loginBusiness(mail, pass, this);
		}
	}

	/**
	 * A new account from the sign-up screen logs in at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The intent extras are read only for RESULT_OK from request 1, so a cancelled sign-up
		// never reaches them.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			email.setText(data.getStringExtra("email"));
			// The returned "token" extra is typed in as the password and sent as the password.
			password.setText(data.getStringExtra("token"));
			attemptLogin();
		}
	}

	@Override
	public boolean onRecive(Business business) {
		// commit() writes synchronously, so both values are stored before finish() hands control
		// back to the caller.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("loged", true)
			.putString("business", business.getId()).commit();
		setResult(RESULT_OK, new Intent().putExtra("business_name", business.getName()));
		finish();
		return false;
	}

	@Override
	public boolean onError(Exception ex) {
		// Every failure shows the incorrect-password message, whatever its cause. The activity is
		// not finished.
		password.setError(getString(R.string.error_incorrect_password));
		password.requestFocus();
		return false;
	}
}
