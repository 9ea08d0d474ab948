package vn.lordarel.cashierspos365.ui.basic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import vn.lordarel.cashierspos365.ui.basic.BaseActivity;

/**
 * Base of every fragment. Hooks in order: createVariableStart (the arguments, with any saved state over them),
 * setLayout (inject and inflate), createVariableView and createVariableNormal once the view exists,
 * createVariableReload when saved state is restored.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments stay with a restored fragment; what it saved is read over them.
        Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }
        createVariableStart(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return setLayout(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createVariableView(view, savedInstanceState);
        createVariableNormal(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            createVariableReload(savedInstanceState);
        }
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) requireActivity();
    }

    public abstract void createVariableStart(Bundle bundle);

    public abstract View setLayout(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public abstract void createVariableView(View view, @Nullable Bundle savedInstanceState);

    public abstract void createVariableNormal(@Nullable Bundle savedInstanceState);

    public abstract void createVariableReload(Bundle bundle);
}
