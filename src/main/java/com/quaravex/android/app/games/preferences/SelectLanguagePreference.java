/*
 * Shows the app language as a settings row with its own button, which opens a custom dialog of
 * radio buttons built from two parallel resource arrays of display names and locale codes.
 * onCreateView reads the active language and fills the shared lists and index, and
 * onBindDialogView later uses them to build and pre-check the buttons. Confirming writes the
 * chosen locale code under the preference key. The built-in dialog title and buttons are removed
 * so the layout's own buttons drive the dialog.
 */
package com.quaravex.android.app.games.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quaravex.android.app.games.config.Constants;

import dz.ooredoo.android.app.store.R;

import java.util.Arrays;
import java.util.List;

public class SelectLanguagePreference extends DialogPreference {
    private String currentLanguage;
    private List<String> languageNames;
    private List<String> localeCodes;
    /**
     * Position in both lists, which also equals a radio button id because ids are assigned from
     * list positions.
     */
    private int selectedIndex;

    public SelectLanguagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This constructor replaces the whole row layout with button_select_language, whereas the
        // two-argument one puts that layout only in the widget slot.
        setDialogLayoutResource(R.layout.dialog_select_language);
        setLayoutResource(R.layout.button_select_language);
    }

    public SelectLanguagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_select_language);
        setWidgetLayoutResource(R.layout.button_select_language);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        currentLanguage = Constants.Settings2.locale.getLanguage();
        languageNames = Arrays.asList(getContext().getResources().getStringArray(R.array.settingsActivity_selectLanguage_entries));
        localeCodes = Arrays.asList(getContext().getResources().getStringArray(R.array.app_locales));
        // The active language must appear in app_locales: otherwise indexOf returns -1 and the get
        // below throws; with "fr" at position 1, the summary uses name entry 1.
        selectedIndex = localeCodes.indexOf(currentLanguage);

        setSummary(getContext().getResources().getString(R.string.settingsActivity_selectLanguage_summary, languageNames.get(selectedIndex)));
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Button button = (Button)view.findViewById(R.id.selectLanguage_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null opens the dialog without restoring any saved state.
                showDialog(null);
            }
        });
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.selectLanguage_radioGroup);

        // Needs onCreateView to have loaded both lists first, with equal lengths and matching
        // order, since the same index reads a name and its locale code.
        for (int index = 0; index < languageNames.size(); index++) {
            String language = languageNames.get(index);
            final String locale = localeCodes.get(index);

            RadioButton radioButton = (RadioButton)LayoutInflater.from(getContext()).inflate(R.layout.radio_button_select_language, null);
            radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setText(language);
            // the button id doubles as the index into localeCodes
            radioButton.setId(index);

            // Checking the button before addView lets the RadioGroup record this id as its current
            // selection.
            if (locale.equals(currentLanguage)) {
                selectedIndex = index;
                radioButton.setChecked(true);
            }

            radioGroup.addView(radioButton);
        }

        Button button = (Button)view.findViewById(R.id.positive_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked id is a list index because of setId above; with no button checked it
                // would be -1.
                selectedIndex = radioGroup.getCheckedRadioButtonId();
                currentLanguage = localeCodes.get(selectedIndex);
                // Writing to SharedPreferences directly skips callChangeListener, so no
                // OnPreferenceChangeListener can reject the choice, and the summary is recomputed
                // only when onCreateView next runs.
                getSharedPreferences().edit().putString(getKey(), ""+currentLanguage).apply();
                getDialog().dismiss();
            }
        });

        button = (Button)view.findViewById(R.id.negative_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog: nothing is saved, though selectedIndex keeps any
                // value set while building the buttons.
                getDialog().dismiss();
            }
        });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Fails fast with a named message if the superclass hands over no builder.
        if (builder == null)
            throw new NullPointerException("SelectLanguagePreference Dialog Builder is null");

        // Clearing the title and both builder buttons leaves the layout's own positive and
        // negative buttons as the dialog's only controls.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }
}
