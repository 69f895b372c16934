/*
 * Binds the ad banner item layout: inflate creates the layout and bind looks up the image and the
 * close button by ID, throwing with the missing view's resource name when either is absent.
 */
package app.banner.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import yr.adbanner.R;

public final class ItemAdBannerBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final ImageView image;

    public final TextView closeButton;

    private ItemAdBannerBinding(FrameLayout rootView, ImageView image,
                                TextView closeButton) {
        this.rootView = rootView;
        this.image = image;
        this.closeButton = closeButton;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemAdBannerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemAdBannerBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching and then added by hand, so root is the layout's own top view
        // and not the parent.
        View root = inflater.inflate(R.layout.item_ad_banner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemAdBannerBinding bind(View rootView) {
        // id is updated before each lookup, so the exception below names the view that was
        // missing.
        int id = R.id.iv_img;
        ImageView image = rootView.findViewById(id);
        if (image != null) {
            id = R.id.tv_close;
            TextView closeButton = rootView.findViewById(id);
            if (closeButton != null) {
                // The cast requires the layout's top view to be a FrameLayout.
                return new ItemAdBannerBinding((FrameLayout) rootView, image, closeButton);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
