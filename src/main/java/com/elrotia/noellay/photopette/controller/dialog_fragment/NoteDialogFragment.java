package com.elrotia.noellay.photopette.controller.dialog_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.elrotia.noellay.photopette.R;

/**
 * A note panel. The host activity adds it over android.R.id.content, below its toolbar, and closes
 * it with Up. Save hands the text to the host's onComplete, then closes the panel.
 */
public class NoteDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity, which stores the note.
     */
    public interface OnCompleteListener {
        void onComplete(String note);
    }

    private EditText edNote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_dialog, container, false);
        edNote = view.findViewById(R.id.edNote);
        Button btnSaveNote = view.findViewById(R.id.btnSaveNote);

        // A new note starts empty; EditNoteDialogFragment gets the note to edit as "note".
        if (getArguments() != null) {
            edNote.setText(getArguments().getString("note"));
        }

        btnSaveNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnCompleteListener) getActivity()).onComplete(edNote.getText().toString());
                dismiss();
            }
        });

        return view;
    }
}
