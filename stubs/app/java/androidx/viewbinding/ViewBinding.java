// Stand-in for androidx.databinding:viewbinding, which PowerMenu needs and Maven Central does not serve:
// the one interface that PowerMenu's generated view bindings implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
