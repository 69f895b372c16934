// Stand-in for Glide (its AAR needs androidx.fragment and others not served here): fetches the
// URL off the main thread, decodes it with BitmapFactory and hands a BitmapDrawable to the target
// on the main thread, unless clear() was called for that target since. No cache, placeholder or
// transformation.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.request.target.CustomTarget;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final View view;
    private String url;

    private Glide(View view) {
        this.view = view;
    }

    public static Glide with(View view) {
        return new Glide(view);
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    public CustomTarget<Drawable> into(CustomTarget<Drawable> target) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Object request = new Object();
        // An earlier fetch for this target keeps running and its result is only dropped below,
        // whereas Glide cancels it.
        target.setRequest(request);
        EXECUTOR.execute(() -> {
            try (InputStream inputStream = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    mainHandler.post(() -> {
                        if (target.getRequest() == request) {
                            target.onResourceReady(new BitmapDrawable(view.getResources(), bitmap), null);
                        }
                    });
                }
            } catch (IOException e) {
                // Failures only print, and Glide would call onLoadFailed instead.
                e.printStackTrace();
            }
        });
        return target;
    }

    public void clear(CustomTarget<?> target) {
        if (target != null) {
            target.setRequest(null);
            target.onLoadCleared(null);
        }
    }
}
