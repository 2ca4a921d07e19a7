/*
 * Collects a bug title and description and sends them through SendBugReportIntentService.
 * onSendButtonClicked checks the title, then disables the button and shows progress before
 * starting the service. handleServiceResult filters results by sender tag, and handleSendResult
 * either re-enables the form with an alert on failure or shows a confirmation and finishes on
 * success. A text watcher keeps a live character count for the title.
 */
package com.quaravex.android.app.games.activities;

import android.app.Activity;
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

import com.quaravex.android.app.games.communication.services.oe.SendBugReportIntentService;
import com.quaravex.android.app.games.utils.dialog.AlertDialogs;
import com.quaravex.android.config.dto.BugReport;

import dz.ooredoo.android.app.store.R;

public class ReportABugActivity extends AbstractActivity {

    private EditText titleEdit;
    private EditText descriptionEdit;
    private Button sendButton;
    private TextView charCountView;
    private ProgressBar progressBar;

    /**
     * Updates the counter on every edit; the other two callbacks are empty.
     */
    private final TextWatcher titleWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, a 7-character title formats the count resource with "7".
            charCountView.setText(String.format(getString(R.string.reportABugActivity_titleCharacterCount), String.valueOf(s.length())));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public static Intent createIntent(Context context) {
        return new Intent(context, ReportABugActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_a_bug);
        setupToolbar(false);

        titleEdit = (EditText) findViewById(R.id.reportABugActivity_title);
        descriptionEdit = (EditText) findViewById(R.id.reportABugActivity_description);
        sendButton = (Button) findViewById(R.id.reportABugActivity_sendButton);
        progressBar = (ProgressBar) findViewById(R.id.reportABugActivity_progressBar);
        charCountView = (TextView) findViewById(R.id.titleCharacterCount);

        titleEdit.addTextChangedListener(titleWatcher);
        // Sets the starting count, because the watcher fires only on later edits.
        charCountView.setText(String.format(getString(R.string.reportABugActivity_titleCharacterCount), String.valueOf(titleEdit.length())));
    }

    @Override
    protected void onContentReloadRequested() {
    }

    @Override
    protected void handleServiceResult(int resultCode, Bundle resultData, String sender) {
        super.handleServiceResult(resultCode, resultData, sender);

        // Results from other services still reach the superclass but do not touch the form.
        if (SendBugReportIntentService.TAG.equals(sender)) {
            handleSendResult(resultCode, resultData);
        }
    }

    public void onSendButtonClicked(View view) {
        String title = titleEdit.getText().toString();
        // A title made only of whitespace counts as empty. The title is sent untrimmed, while the
        // description is trimmed.
        if (TextUtils.isEmpty(title.trim())) {
            AlertDialogs.showAlert(this, R.string.reportABugActivity_title_cannotBeEmpty).show();
        } else {
            // Disabling the button blocks a second submission while one is pending;
            // handleSendResult re-enables it only on failure.
            sendButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            // The report carries the device's SDK_INT together with the title and trimmed
            // description.
            BugReport bugReport = new BugReport(21, Build.VERSION.SDK_INT, title, descriptionEdit.getText().toString().trim());
            submitBugReport(bugReport);
        }
    }

    private void submitBugReport(BugReport bugReport) {
        startServiceWithCallback(SendBugReportIntentService.createIntent(this, bugReport));
    }

    private void handleSendResult(int resultCode, Bundle resultData) {
        // Any result code other than RESULT_OK counts as a failure and restores the form for
        // another try.
        if (resultCode != Activity.RESULT_OK) {
            sendButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            AlertDialogs.showAlert(this, R.string.reportABugActivity_send_failed).show();
        } else {
            // The snackbar is attached to the content view just before finish() closes the screen.
            Snackbar.make(getContentView(), R.string.reportABugActivity_send_succeeded, Snackbar.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public String getAdobePageName() {
        return "Service";
    }

    @Override
    public String getAnalyticsKey() {
        return "Report a Bug";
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
