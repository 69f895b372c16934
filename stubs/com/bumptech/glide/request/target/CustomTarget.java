// Stand-in for Glide's CustomTarget (Glide's AAR needs androidx parts not served here).
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

public abstract class CustomTarget<Z> {
    private Object request;

    public void setRequest(Object request) {
        this.request = request;
    }

    public Object getRequest() {
        return request;
    }

    public abstract void onResourceReady(Z resource, Transition<? super Z> transition);

    public abstract void onLoadCleared(Drawable placeholder);
}
