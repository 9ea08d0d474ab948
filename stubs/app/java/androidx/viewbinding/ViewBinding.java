// Stand-in for androidx.viewbinding (served only by Google's own repository, which cannot be reached
// here): the one interface that PowerMenu's generated view bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
