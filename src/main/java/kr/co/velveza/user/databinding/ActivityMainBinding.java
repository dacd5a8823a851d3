/*
 * Wraps the inflated main layout as a ViewBinding, holding typed references to its header, logo,
 * seller-code badge, menu button, popup container, pull-to-refresh layout and web view. Callers
 * reach it through inflate, which inflates the layout and hands the root to bind. bind looks up
 * every view by id, fails fast if any is absent, and only then builds the instance through the
 * private constructor. All fields are final and set once, so a binding stays tied to the one view
 * tree it was built from.
 */
package kr.co.velveza.user.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.velveza.user.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated tree; it is kept private and exposed only through getRoot, which
     * returns it as the layout's top-level ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    public final LinearLayout appHeader;
    public final TextView badgeSellerCode;
    public final FrameLayout btnMenu;
    public final ImageView imgLogo;
    public final FrameLayout popupContainer;
    public final SwipeRefreshLayout swipeRefresh;
    public final WebView webView;

    private ActivityMainBinding(
        ConstraintLayout rootView,
        LinearLayout appHeader,
        TextView badgeSellerCode,
        FrameLayout btnMenu,
        ImageView imgLogo,
        FrameLayout popupContainer,
        SwipeRefreshLayout swipeRefresh,
        WebView webView
    ) {
        this.rootView = rootView;
        this.appHeader = appHeader;
        this.badgeSellerCode = badgeSellerCode;
        this.btnMenu = btnMenu;
        this.imgLogo = imgLogo;
        this.popupContainer = popupContainer;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passes false here even when attaching, so inflate returns the layout's own root rather
        // than the parent, and attaching is then done by hand. When attachToParent is true, parent
        // must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // The id variable is reused for each lookup so the failure message can name whichever view
        // was missing, via its resource name.
        int id = R.id.appHeader;
        LinearLayout appHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (appHeader == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.badgeSellerCode;
        TextView badgeSellerCode = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (badgeSellerCode == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.btnMenu;
        FrameLayout btnMenu = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (btnMenu == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.imgLogo;
        ImageView imgLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (imgLogo == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.popupContainer;
        FrameLayout popupContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (popupContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.swipeRefresh;
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
        if (swipeRefresh == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.webView;
        WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast assumes the layout's root element is a ConstraintLayout. A different root type
        // throws ClassCastException here, after all child checks have passed.
        return new ActivityMainBinding(
            (ConstraintLayout) rootView,
            appHeader,
            badgeSellerCode,
            btnMenu,
            imgLogo,
            popupContainer,
            swipeRefresh,
            webView
        );
    }
}
