/*
 * Builds a confirmation dialog that calls back the listener given through setListener only when
 * the positive button is pressed, while the negative button just dismisses it.
 */
package ru.symedor.radiocent.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.symedor.radiocent.R;

/**
 * Asks whether to delete every recorded song
 */
public class DeleteAllSongsDialogFragment extends DialogFragment {

    public interface DeleteAllSongsListener {
        void deleteAllSongs();
    }

    /**
     * Held only in this field and not in the fragment's arguments. The positive button calls it
     * without a check, so it must be set before the dialog can be confirmed.
     */
    private DeleteAllSongsListener listener;

    public static DeleteAllSongsDialogFragment getInstance() {
        return new DeleteAllSongsDialogFragment();
    }

    public void setListener(DeleteAllSongsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete_all_songs_text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.deleteAllSongs();
            }
        });
        // A null click listener makes this button only close the dialog.
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
