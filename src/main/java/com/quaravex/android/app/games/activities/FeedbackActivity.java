/*
 * Collects a feedback title and description and sends them through SendFeedbackIntentService. A
 * TextWatcher keeps a character counter in step with the title field. onSendButtonClicked rejects
 * a blank title; otherwise it disables the button, shows progress and starts the service. The
 * tagged result returns through handleServiceResult to handleSendFeedbackResult, which either
 * restores the form with an alert or shows a snackbar and finishes.
 */
package com.quaravex.android.app.games.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravex.android.app.games.communication.services.oe.SendFeedbackIntentService;
import com.quaravex.android.app.games.utils.dialog.AlertDialogs;
import com.quaravex.android.config.dto.Feedback;

import dz.ooredoo.android.app.store.R;

public class FeedbackActivity extends AbstractActivity {
    private Button sendButton;
    private ProgressBar progressBar;

    private EditText descriptionField, titleField;
    private TextView characterCountView;

    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setupToolbar(false);

        titleField = (EditText) findViewById(R.id.feedbackActivity_title);

        descriptionField = (EditText) findViewById(R.id.feedbackActivity_description);
        this.sendButton = (Button) findViewById(R.id.feedbackActivity_sendButton);
        this.progressBar = (ProgressBar) findViewById(R.id.feedbackActivity_progressBar);

        this.characterCountView = (TextView) findViewById(R.id.titleCharacterCount);

        titleField.addTextChangedListener(titleWatcher);

        // The counter is first set from the current title length, because the watcher fires only
        // on later changes, so any text already in the field is counted.
        this.characterCountView.setText(String.format(getString(R.string.feedbackActivity_titleCharacterCount), String.valueOf(titleField.length())));
    }

    @Override
    protected void onContentReloadRequested() {
        // do nothing
    }

    @Override
    protected void handleServiceResult(int resultCode, Bundle resultData, String mode) {
        super.handleServiceResult(resultCode, resultData, mode);

        // Only results tagged with the feedback service's TAG are handled here; other modes are
        // left to the superclass.
        if (SendFeedbackIntentService.TAG.equals(mode)) {
            handleSendFeedbackResult(resultCode, resultData);
        }
    }

    public void onSendButtonClicked(View sender) {
        String title = titleField.getText().toString();

        // The check trims the title, so "   " counts as empty, yet the title is sent untrimmed
        // while the description is trimmed.
        if (TextUtils.isEmpty(title.trim())) {
            AlertDialogs.showAlert(this, R.string.feedbackActivity_title_cannotBeEmpty).show();
        } else {
            // The button stays disabled while a send is outstanding, so a second tap cannot start
            // another request; only a failure enables it again.
            this.sendButton.setEnabled(false);
            this.progressBar.setVisibility(View.VISIBLE);

            // The Feedback object is built from the fixed value 21, the device SDK level, the
            // title as typed and the trimmed description.
            sendFeedback(new Feedback(21, Build.VERSION.SDK_INT, title, descriptionField.getText().toString().trim()));
        }
    }

    private void sendFeedback(Feedback feedback) {
        startServiceWithCallback(SendFeedbackIntentService.createIntent(this, feedback));
    }

    private void handleSendFeedbackResult(int resultCode, Bundle resultData) {
        // On failure the button and progress bar return to their idle state, so the user can retry
        // with the same text.
        if (resultCode != RESULT_OK) {
            this.sendButton.setEnabled(true);
            this.progressBar.setVisibility(View.GONE);

            AlertDialogs.showAlert(this, R.string.feedbackActivity_send_failed).show();
        } else {
            Snackbar.make(getContentView(), R.string.feedbackActivity_send_succeeded, Snackbar.LENGTH_LONG).show();
            finish();
        }
    }

    private final TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The count comes from the new text; typing "Hi" formats the counter with "2".
            characterCountView.setText(String.format(getString(R.string.feedbackActivity_titleCharacterCount), String.valueOf(s.length())));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "Feedback";
    }

    @Override
    public String getAnalyticsPath() {
        return null;
    }

    @Override
    public boolean usesAnalyticsTracking() {
        return false;
    }
}
