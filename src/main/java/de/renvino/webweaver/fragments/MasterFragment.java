package de.renvino.webweaver.fragments;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import de.renvino.webweaver.utility.Translator;

/**
 * Base of the screens' fragments: mView is the fragment's view, relabelled whenever it is shown.
 */
public class MasterFragment extends Fragment {

    protected View mView;

    @Override
    public void onResume() {
        super.onResume();
        updateTranslations();
    }

    public void updateTranslations() {
    }

    public void translateTextView(int id, String key) {
        Translator.translateTextView((TextView) mView.findViewById(id), key);
    }

    /**
     * Sets the translated hint of an input field.
     */
    void translateHint(int id, String key) {
        ((TextView) mView.findViewById(id)).setHint(Translator.getTranslation(key));
    }
}
