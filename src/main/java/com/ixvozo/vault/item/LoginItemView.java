/*
 * Shows a login item's URL, note, user name, password, secret question and secret answer. Each
 * row, with its separator, is hidden when its value is empty. Tapping the URL opens it in a
 * viewing app, and tapping the password row toggles masking. Long presses on the URL, user name,
 * password, secret answer and note rows pass a label and the raw value to listener.enterCopyMode.
 * The secret question row has no long-press action.
 */
package com.ixvozo.vault.item;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.LoginItem;

public class LoginItemView extends FrameLayout {
	private final TextView urlText;
	private final TextView descriptionText;
	private final TextView loginText;
	private final TextView passwordText;
	private final TextView secretQuestionText;
	private final TextView secretAnswerText;
	/**
	 * Package-private and read by the listeners at event time, so copies and URL opens use
	 * whatever this field holds then.
	 */
	LoginItem login;

	public LoginItemView(final AVGWalletActivity context,
			final ItemView listener, LoginItem loginItem) {
		super(context);
		context.getLayoutInflater().inflate(R.layout.item_login, this);

		urlText = (TextView) findViewById(R.id.url_txt);
		urlText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrl();

			}
		});
		descriptionText = (TextView) findViewById(R.id.description_txt);
		loginText = (TextView) findViewById(R.id.login_txt);
		passwordText = (TextView) findViewById(R.id.password_txt);
		secretQuestionText = (TextView) findViewById(R.id.secret_question_txt);
		secretAnswerText = (TextView) findViewById(R.id.secret_answer_txt);
		
		login = loginItem;
		// TextUtils.isEmpty treats null and "" alike, so a missing value hides its row just as an
		// empty one does.
		boolean hasUrl = !TextUtils.isEmpty(login.getUrlString());
		boolean hasLogin = !TextUtils.isEmpty(login.getLogin());
		boolean hasPassword = !TextUtils.isEmpty(login.getPassword());
		boolean hasSecretQuestion = !TextUtils.isEmpty(login
				.getSecretQuestion());
		boolean hasSecretAnswer = !TextUtils.isEmpty(login.getSecretAnswer());
		boolean hasDescription = !TextUtils.isEmpty(login.getDescription());

		findViewById(R.id.login_item_url).setVisibility(
				hasUrl ? View.VISIBLE : View.GONE);
		findViewById(R.id.login_item_description).setVisibility(
				hasDescription ? View.VISIBLE : View.GONE);
		findViewById(R.id.login_item_login).setVisibility(
				hasLogin ? View.VISIBLE : View.GONE);
		findViewById(R.id.login_item_password).setVisibility(
				hasPassword ? View.VISIBLE : View.GONE);
		findViewById(R.id.login_item_secret_question).setVisibility(
				hasSecretQuestion ? View.VISIBLE : View.GONE);
		findViewById(R.id.login_item_secret_answer).setVisibility(
				hasSecretAnswer ? View.VISIBLE : View.GONE);
		// Separators use the same flags as their rows, so a hidden row leaves no stray divider
		// behind.
		findViewById(R.id.sep_url).setVisibility(
				hasUrl ? View.VISIBLE : View.GONE);
		findViewById(R.id.sep_login).setVisibility(
				hasLogin ? View.VISIBLE : View.GONE);
		findViewById(R.id.sep_password).setVisibility(
				hasPassword ? View.VISIBLE : View.GONE);
		findViewById(R.id.sep_question).setVisibility(
				hasSecretQuestion ? View.VISIBLE : View.GONE);
		findViewById(R.id.sep_answer).setVisibility(
				hasSecretAnswer ? View.VISIBLE : View.GONE);
		findViewById(R.id.sep_note).setVisibility(
				hasDescription ? View.VISIBLE : View.GONE);
		

		if (login != null) {
			urlText.setText(login.getUrlString());
			descriptionText.setText(login.getDescription());
			loginText.setText(login.getLogin());
			passwordText.setText(login.getPassword());
			secretQuestionText.setText(login.getSecretQuestion());
			secretAnswerText.setText(login.getSecretAnswer());
		}

		// The password is masked; tapping its row shows or hides it.
		passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// This row also has a long-press listener further down. Because that listener returns
		// true, a long press copies the value without also toggling the mask.
		findViewById(R.id.login_item_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null transformation shows plain text. Each tap swaps between null and the
				// shared masking instance, starting from the masked state set above.
				passwordText.setTransformationMethod(passwordText.getTransformationMethod() == null
						? PasswordTransformationMethod.getInstance() : null);
			}
		});

		findViewById(R.id.login_item_url).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// The label comes from resources and the value from the item. The pressed
						// row is passed along with them, and the value is the unmasked text even
						// while the password is hidden on screen. Returning true marks the long
						// press as handled.
						listener.enterCopyMode(getResources().getString(
								R.string.item_login_url), login.getUrlString(),
								v);
						return true;
					}
				});

		findViewById(R.id.login_item_login).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						listener.enterCopyMode(getResources().getString(
								R.string.item_login_username),
								login.getLogin(), v);
						return true;
					}
				});

		findViewById(R.id.login_item_password).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						listener.enterCopyMode(getResources().getString(
								R.string.item_login_password),
								login.getPassword(), v);
						return true;
					}
				});

		findViewById(R.id.login_item_secret_answer).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						listener.enterCopyMode(getResources().getString(
								R.string.item_login_secret_answer), login
								.getSecretAnswer(), v);
						return true;
					}
				});
		
		findViewById(R.id.login_item_description).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						listener.enterCopyMode(getResources().getString(
								R.string.item_note), login.getDescription(), v);
						return true;
					}
				});

	}
	
	public LoginItem getLogin(){
		return login;
	}

	final void openUrl() {
		// Opens the item's Uri with ACTION_VIEW under request code 11111. If no app can open it,
		// nothing happens.
		try {
			((Activity) getContext()).startActivityForResult(new Intent(
					Intent.ACTION_VIEW, login.getUrl()),
					11111);
		} catch (ActivityNotFoundException e) {
			// No application can handle this request,
		}
	}

}
