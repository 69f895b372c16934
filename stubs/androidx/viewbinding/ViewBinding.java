// Stand-in for androidx.viewbinding (Google's repository is not served here): only what this
// library calls.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
