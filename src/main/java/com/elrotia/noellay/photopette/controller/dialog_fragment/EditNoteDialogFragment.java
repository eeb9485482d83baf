package com.elrotia.noellay.photopette.controller.dialog_fragment;

/**
 * The note panel opened on a result's note, passed as the argument "note" (see
 * CommonHelper.setUpNote).
 */
public class EditNoteDialogFragment extends NoteDialogFragment {

    /**
     * Implemented by the host activity, which stores the edited note; onComplete(String note)
     * comes from NoteDialogFragment.OnCompleteListener, so one method serves a host that
     * implements both.
     */
    public interface OnCompleteListener extends NoteDialogFragment.OnCompleteListener {
    }
}
