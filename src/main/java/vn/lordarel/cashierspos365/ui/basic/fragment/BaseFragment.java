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
 * Base of every fragment. Hooks in order: createVariableStart (saved state, else the arguments),
 * setLayout (inject and inflate), createVariableView and createVariableNormal once the view exists,
 * createVariableReload when saved state is restored.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        createVariableStart(bundle != null ? bundle : new Bundle());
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
