/*
 * Shows six text fields for a login item, filling them from the given LoginItem when one is
 * passed, and writes the edited text back into that same object when getItemDetails is called.
 * Validation always passes, and the image operations required by ItemEditor do nothing, because a
 * login holds no picture.
 */
package com.ixvozo.vault.item.edit;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.item2.LoginItem;
import com.ixvozo.vault.item2.VaultItem;

/**
 * An item view for editing login item type
 */
public class LoginEditView extends FrameLayout implements ItemEditor {
    private final EditText urlEdit;
    private final EditText descriptionEdit;
    private final EditText loginEdit;
    private final EditText passwordEdit;
    private final EditText secretQuestionEdit;
    private final EditText secretAnswerEdit;
    /**
     * The item that supplies the initial text and that getItemDetails later mutates and returns;
     * the constructor stores the reference it receives.
     */
    private LoginItem login;

    /**
     * Construct a new login view
     *
     * @param activity The activity hosting this view
     * @param login    The item to show
     */
    public LoginEditView(final AVGWalletActivity activity, final LoginItem login) {
        super(activity);
        // Inflation has to come first, because the findViewById lookups below only find the text
        // fields once the layout is attached to this view.
        activity.getLayoutInflater().inflate(R.layout.item_edit_login, this);

        // init member fields
        urlEdit = (EditText) findViewById(R.id.url_txt_edit);
        descriptionEdit = (EditText) findViewById(R.id.description_txt_edit);
        loginEdit = (EditText) findViewById(R.id.login_txt_edit);
        passwordEdit = (EditText) findViewById(R.id.password_txt_edit);
        secretQuestionEdit = (EditText) findViewById(R.id.secret_question_txt_edit);
        secretAnswerEdit = (EditText) findViewById(R.id.secret_answer_txt_edit);

        this.login = login;

        // Init fields with item values
        if (this.login != null) {
            urlEdit.setText(this.login.getUrlString());
            descriptionEdit.setText(this.login.getDescription());
            loginEdit.setText(this.login.getLogin());
            passwordEdit.setText(this.login.getPassword());
            secretQuestionEdit.setText(this.login.getSecretQuestion());
            secretAnswerEdit.setText(this.login.getSecretAnswer());
        }
    }

    /**
     * Get the login item
     *
     * @return The item
     */
    public LoginItem getLogin() {
        return login;
    }

    @Override
    public VaultItem getItemDetails() {
        // This is checked only when assertions are enabled at runtime.
        assert login != null;
        // Sanitise login values
        login.setUrl(Uri.parse(urlEdit.getText().toString().trim()));
        login.setDescription(descriptionEdit.getText().toString());
        login.setLogin(loginEdit.getText().toString().trim());
        login.setPassword(passwordEdit.getText().toString().trim());
        login.setSecretQuestion(secretQuestionEdit.getText().toString().trim());
        login.setSecretAnswer(secretAnswerEdit.getText().toString().trim());

        // Return the item
        return login;
    }

    @Override
    public int validate() {
        // Zero means valid here, and no login field is checked.
        return 0;
    }

    @Override
    public int getHint() {
        return R.string.description_login;
    }

    @Override
    public AlertDialog createImageRemoveDialog(final AVGWalletActivity activity, final DoneCallback callback) {
        // No image to remove
        return null;
    }

    @Override
    public void saveImages() {
        // Login does not support images
    }
}
