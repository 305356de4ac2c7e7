/*
 * Shows a text field prefilled with a source's current name and, on confirmation, hands the
 * trimmed text and the source to the listener. The name and source travel in the fragment's
 * argument Bundle, written by getInstance and read back in onCreateDialog. The listener is a plain
 * field set through setListener and is called only for non-empty input.
 */
package ru.symedor.radiocent.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.domain.IPlayable;
import ru.obnolio.utilcommons.StringUtils;

/**
 * Asks a new name for a source
 */
public class GetNewNameDialogFragment extends DialogFragment {

    /**
     * Keys shared by getInstance and onCreateDialog; renaming one without the other makes
     * onCreateDialog read nothing back.
     */
    private static final String NAME_PARAM = "current_name";
    private static final String SOURCE_PARAM = "source";

    public interface GetNameDialogListener {
        void setName(String name, IPlayable source);
    }

    private GetNameDialogListener listener;

    /**
     * The source is stored with putParcelable, so it reaches onCreateDialog through the arguments
     * rather than through a field.
     */
    public static GetNewNameDialogFragment getInstance(String currentName, IPlayable source) {
        GetNewNameDialogFragment fragment = new GetNewNameDialogFragment();
        Bundle args = new Bundle();
        args.putString(NAME_PARAM, currentName);
        args.putParcelable(SOURCE_PARAM, source);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(GetNameDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String currentName = getArguments().getString(NAME_PARAM);
        final IPlayable source = getArguments().getParcelable(SOURCE_PARAM);
        final EditText nameET = new EditText(getActivity());
        nameET.setText(currentName);
        // Selects the whole current name so that typing replaces it. currentName must not be null
        // here, because its length is taken.
        nameET.setSelection(0, currentName.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.enter_name_song);
        builder.setView(nameET);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming comes first, so "  Jazz " is passed on as "Jazz" and input made only of
                // spaces becomes empty.
                String name = nameET.getText().toString().trim();
                // An empty result closes the dialog without calling the listener.
                if (!StringUtils.isEmpty(name)) {
                    listener.setName(name, source);
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
