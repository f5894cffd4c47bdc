/*
 * Adds view binding, argument reading and a builder to the confirm dialog. onCreate registers this
 * fragment with its own notifier and copies the three texts from the arguments. onCreateView
 * inflates the dialog layout, onViewCreated fires the notifier, and onViewChanged looks up the two
 * buttons and the text view and then calls setupViews. onDestroyView clears the view references,
 * so they are set again on the next view creation.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.ataxi.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BindingConfirmDialogFragment extends ConfirmDialogFragment implements HasViews, OnViewChangedListener {

    private View rootView;
    private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only for the span of dependency injection and super.onCreate,
        // then restored, so only this fragment's listener lands in binder.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewResId) {
        // Returns null before onCreateView and after onDestroyView, since rootView is null then.
        return rootView == null ? null : rootView.findViewById(viewResId);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle bundle) {
        // Inflates the fixed dialog layout only when the parent returns no view, so a parent view
        // always takes precedence.
        rootView = super.onCreateView(inflater, container, bundle);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.taxi_dialog_fragment_layout, container, false);
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cleared fields are refilled by onViewChanged the next time a view is created.
        rootView = null;

        confirmDialogButton = null;
        dismissDialogButton = null;
        mainTextView = null;
    }


    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so the lookups in onViewChanged find the buttons inside
        // rootView.
        binder.notifyViewChanged(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the three texts travel in the arguments; the confirm and dismiss actions must be set on
     * the built fragment through its setters.
     */
    public static class Builder extends FragmentBuilder<Builder, ConfirmDialogFragment> {

        public ConfirmDialogFragment build() {
            BindingConfirmDialogFragment fragment = new BindingConfirmDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        public Builder setMainText(String val) {
            // The key mainText must match the key read in readArguments, or the text never reaches
            // the dialog.
            args.putString("mainText", val);
            return this;
        }

        public Builder setDismissButtonText(String val) {
            args.putString("dismissButtonText", val);
            return this;
        }

        public Builder setConfirmButtonText(String val) {
            args.putString("confirmButtonText", val);
            return this;
        }

    }

    @Override
    public void onViewChanged(HasViews finder) {
        confirmDialogButton = finder.internalFindViewById(R.id.confirmDialogButton);
        dismissDialogButton = finder.internalFindViewById(R.id.dismissDialogButton);
        mainTextView = finder.internalFindViewById(R.id.mainTextView);
        // setupViews needs all three views and the texts, which is why it runs only after the
        // lookups above.
        setupViews();
    }


    private void readArguments() {
        final Bundle args = getArguments();
        // A missing key leaves its field unchanged, so the text stays null unless the builder set
        // it.
        if (args != null) {
            if (args.containsKey("mainText")) {
                mainText = args.getString("mainText");
            }
            if (args.containsKey("dismissButtonText")) {
                dismissButtonText = args.getString("dismissButtonText");
            }
            if (args.containsKey("confirmButtonText")) {
                confirmButtonText = args.getString("confirmButtonText");
            }
        }
    }

}
