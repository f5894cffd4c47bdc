/*
 * Shows a titled-less dialog with a message and confirm and dismiss buttons, each running a
 * caller-supplied action and then closing. setupViews fills the texts, applies the font and wires
 * the clicks, so its views and texts must be set first.
 */
package com.calbeza.eurotaxi;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calbeza.eurotaxi.utils.FontLoader;

public class ConfirmDialogFragment extends DialogFragment {

    Button confirmDialogButton;

    Button dismissDialogButton;

    TextView mainTextView;

    String mainText;

    String dismissButtonText;

    String confirmButtonText;

    Runnable confirmAction;
    Runnable dismissAction;

    /**
     * Returns this, so the call can be chained right after the builder's build().
     */
    public ConfirmDialogFragment setConfirmAction(Runnable confirmAction) {
        this.confirmAction = confirmAction;
        return this;
    }

    public ConfirmDialogFragment setDismissAction(Runnable dismissAction) {
        this.dismissAction = dismissAction;
        return this;
    }

    /**
     * Needs all three views bound and the dialog created; the binding subclass calls it from
     * onViewChanged.
     */
    void setupViews() {
        mainTextView.setText(mainText);
        dismissDialogButton.setText(dismissButtonText);
        confirmDialogButton.setText(confirmButtonText);
        // Asks the dialog window for no title bar, so only the message and the buttons show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Typeface typeface = FontLoader.getTypeface(
                "fonts/Scada-Regular.ttf",
                getActivity());
        mainTextView.setTypeface(typeface);

        dismissDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialogFragment.this.onDismissClicked();
            }
        });
        confirmDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialogFragment.this.onConfirmClicked();
            }
        });
    }

    public void onDismissClicked() {
        // The action runs before dismiss; if no dismiss action was set, run() is called on null
        // and throws, so the dialog stays open.
        dismissAction.run();
        dismiss();
    }

    public void onConfirmClicked() {
        // As with dismiss, the confirm action must be set before the user taps, or this throws
        // before dismiss runs.
        confirmAction.run();
        dismiss();
    }

}
