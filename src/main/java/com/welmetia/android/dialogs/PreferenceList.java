/*
 * Replaces the standard list preference dialog with a custom layout that has a heading, a
 * single-choice radio list and its own Cancel button. onPrepareDialogBuilder records the current
 * index and clears the builder's title and buttons, and onCreateDialogView fills the list and
 * checks the current value. A tap on an item stores its position, reports a positive click and
 * dismisses the dialog, after which onDialogClosed saves the matching entry value.
 */
package com.welmetia.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welmetia.android.R;

public class PreferenceList extends ListPreference implements AdapterView.OnItemClickListener {

    private int selectedIndex;

    public PreferenceList(Context context) {
        super(context);
    }

    public PreferenceList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindDialogView(View view) {

        Button cancel = (Button)view.findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        super.onBindDialogView(view);
    }

    @Override
    protected View onCreateDialogView() {

        View view = View.inflate(getContext(), R.layout.preference_list, null);

        CharSequence title = getDialogTitle();
        if (title == null) title = getTitle();

        TextView titleText = (TextView)view.findViewById(R.id.txtHeading);
        titleText.setText(title.toString());

        ListView listView = (ListView)view.findViewById(R.id.lstItems);

        // Must have an entry and a value array defined
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                R.layout.list_radio, getEntries());

        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // findIndexOfValue returns -1 when the current value is not among the entry values.
        int index = findIndexOfValue(getValue());
        listView.setItemChecked(index, true);

        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveValueSelected) {

        // The base class would commit its own clicked index, which this dialog never sets, so it is
        // told the dialog was cancelled and the tapped entry is committed below.
        super.onDialogClosed(false);

        // A negative selectedIndex means no current value was found and no item was tapped, so
        // nothing is saved; callChangeListener lets a listener reject the new value.
        if (positiveValueSelected && selectedIndex >= 0) {

            if (getEntryValues() != null) {
                String value = getEntryValues()[selectedIndex].toString();
                if (callChangeListener(value)) {
                    setValue(value);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

        selectedIndex = position;

        // Emulate button click on item selection
        onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        getDialog().dismiss();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() == null || getEntryValues() == null) {
            super.onPrepareDialogBuilder(builder);
            return;
        }

        selectedIndex = findIndexOfValue(getValue());

        // The builder's title and buttons are cleared because the custom view supplies its own
        // heading and Cancel button.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }
}
