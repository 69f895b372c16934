// Stand-in for Glide's Transition (Glide's AAR needs androidx parts not served here).
package com.bumptech.glide.request.transition;

/**
 * Empty, unlike Glide's, which declares a transition method.
 */
public interface Transition<R> {
}
