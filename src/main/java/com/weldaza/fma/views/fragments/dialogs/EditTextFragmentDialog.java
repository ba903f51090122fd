/*
 * Asks for a line of text in an EngageDialog. newInstance puts the title resource in the arguments
 * and keeps the starting text and the listener in fields. onCreateDialog fills an EditText with
 * the text, preferring the text saved with the instance state. OK copies the EditText back into
 * inputText and hands it to the listener. onSaveInstanceState stores the text as edited so far,
 * and onDestroyView drops the EditText so that setInputText afterwards only changes the field.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldaza.fma.R;
import com.weldaza.fma.util.DialogHelper;

/**
 * Dialog for writing a text, e.g. an appointment's notes. OK hands the text to the listener;
 * cancel leaves it as it was.
 */
public class EditTextFragmentDialog extends DialogFragment {

    /**
     * Receives the text when OK is pressed.
     */
    public interface EditTextFragmentDialogListener {
        void onFinishEditTextFragmentDialog(String inputText);
    }

    private static final String ARG_TITLE = "title";
    private static final String SAVED_INSTANCE_TEXT = "EditTextFragmentDialog.SAVED_INSTANCE_TEXT";

    private String inputText;
    private EditText editText;
    /** Held in a field, not in the arguments, so it is lost if the fragment is recreated. */
    private EditTextFragmentDialogListener listener;

    public static EditTextFragmentDialog newInstance(int title, String inputText, EditTextFragmentDialogListener listener) {
        EditTextFragmentDialog frag = new EditTextFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        frag.setArguments(args);
        // The starting text is not in the arguments; after recreation it comes back only through
        // the saved instance state.
        frag.inputText = inputText;
        frag.listener = listener;
        return frag;
    }

    /**
     * Sets the text the dialog shows (the next time it opens, or now if it is open).
     */
    public void setInputText(String inputText) {
        this.inputText = inputText;
        if (editText != null) {
            editText.setText(inputText);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved text wins over the field, so edits not yet confirmed survive a configuration
        // change.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_INSTANCE_TEXT)) {
            inputText = savedInstanceState.getString(SAVED_INSTANCE_TEXT);
        }
        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_edit_text, (ViewGroup) getView(), false);
        editText = (EditText) v.findViewById(R.id.dialog_edit_text);
        editText.setText(inputText);
        // The cursor goes to the end of the text; a null text shows an empty field and needs no
        // selection.
        if (inputText != null) {
            editText.setSelection(inputText.length());
        }

        builder.setTitle(getArguments().getInt(ARG_TITLE));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirmed text is kept in the field, so reopening this same instance starts
                // from it.
                inputText = editText.getText().toString();
                if (listener != null) {
                    listener.onFinishEditTextFragmentDialog(inputText);
                }
            }
        });
        // Cancel just closes the dialog; inputText and the listener are left untouched.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(v);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a live EditText nothing is saved, and the next onCreateDialog falls back to the
        // field.
        if (editText != null) {
            outState.putString(SAVED_INSTANCE_TEXT, editText.getText().toString());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the view here stops setInputText from writing into an EditText that is no
        // longer shown.
        editText = null;
    }
}
