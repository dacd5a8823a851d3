/*
 * Binds the seller-code screen's layout, exposing its continue button, seller-code input, error
 * text and app-version text as typed fields under a ScrollView root. inflate inflates the layout
 * and delegates to bind, which resolves each view by id and throws if one is absent. A returned
 * binding therefore always has every field non-null.
 */
package kr.co.velveza.user.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import kr.co.velveza.user.R;

public final class ActivitySellerCodeBinding implements ViewBinding {
    private final ScrollView rootView;

    public final MaterialButton btnContinue;
    public final TextView inputError;
    public final TextInputEditText inputSellerCode;
    public final TextView txtAppVersion;

    private ActivitySellerCodeBinding(
        ScrollView rootView,
        MaterialButton btnContinue,
        TextView inputError,
        TextInputEditText inputSellerCode,
        TextView txtAppVersion
    ) {
        this.rootView = rootView;
        this.btnContinue = btnContinue;
        this.inputError = inputError;
        this.inputSellerCode = inputSellerCode;
        this.txtAppVersion = txtAppVersion;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivitySellerCodeBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so nothing is attached and the caller decides where the root
        // goes.
        return inflate(inflater, null, false);
    }

    public static ActivitySellerCodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false keeps the return value the layout root itself. A
        // true flag needs a non-null parent, since addView is then called on it.
        View root = inflater.inflate(R.layout.activity_seller_code, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySellerCodeBinding bind(View rootView) {
        // Lookups run in a fixed order and stop at the first missing view, so the exception
        // reports only that one, by resource name taken from the shared id variable.
        int id = R.id.btnContinue;
        MaterialButton btnContinue = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
        if (btnContinue == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.inputError;
        TextView inputError = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (inputError == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.inputSellerCode;
        TextInputEditText inputSellerCode = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
        if (inputSellerCode == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.txtAppVersion;
        TextView txtAppVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (txtAppVersion == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast assumes the root element is a ScrollView. Any other root type throws
        // ClassCastException, even though every child was found.
        return new ActivitySellerCodeBinding(
            (ScrollView) rootView,
            btnContinue,
            inputError,
            inputSellerCode,
            txtAppVersion
        );
    }
}
