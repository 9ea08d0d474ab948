package vn.lordarel.cashierspos365.ui.basic;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.annotation.DimenRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import vn.lordarel.cashiers.CashierApplication;
import vn.lordarel.cashiers.R;
import vn.lordarel.cashiers.data.BusEvent;
import vn.lordarel.cashiers.data.local.PreferencesHelper;
import vn.lordarel.cashiers.ui.login.LoginActivity;
import vn.lordarel.cashiers.ui.basic.ActivityView;
import vn.lordarel.cashiers.ui.custom.toast.DisplayToast;
import vn.lordarel.cashierspos365.injection.component.ActivityComponent;
import vn.lordarel.cashierspos365.injection.component.ApplicationComponent;
import vn.lordarel.cashierspos365.injection.module.ActivityModule;

/**
 * Base of every screen. onCreate runs the hooks in this order: createLayout (inject and set the
 * content view), createVariableStart, createVariableView, createVariableNormal.
 */
public abstract class BaseActivity extends AppCompatActivity implements ActivityView {
    private ActivityComponent activityComponent;
    private EventBus bus;
    private PreferencesHelper preferencesHelper;
    private Dialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate: the fragments it restores read them.
        ApplicationComponent component = CashierApplication.get(this).getApplicationComponent();
        bus = component.eventBus();
        preferencesHelper = component.preferencesHelper();
        activityComponent = component.activityComponent(new ActivityModule(this));
        super.onCreate(savedInstanceState);
        createLayout();
        createVariableStart(savedInstanceState);
        createVariableView();
        createVariableNormal();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        dismissDialog();
        super.onDestroy();
    }

    /**
     * The server no longer knows the session: forget it and go back to sign-in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthenticationError(BusEvent.AuthenticationError event) {
        preferencesHelper.clearSession();
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    public abstract void createLayout();

    public abstract void createVariableStart(@Nullable Bundle savedInstanceState);

    public abstract void createVariableView();

    public abstract void createVariableNormal();

    public ActivityComponent getActivityComponent() {
        return activityComponent;
    }

    public EventBus getBus() {
        return bus;
    }

    public PreferencesHelper getPreferencesHelper() {
        return preferencesHelper;
    }

    /**
     * Shows the fragment of that class in the container, tagged with its class name. The fragment
     * there is removed first, so it detaches from a presenter it shares with the new one before the
     * new one attaches.
     */
    public void displayFragment(int containerId, String fragmentClassName, Bundle bundle) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment current = manager.findFragmentById(containerId);
        if (current != null) {
            manager.beginTransaction().remove(current).commitNow();
        }
        Fragment fragment = manager.getFragmentFactory().instantiate(getClassLoader(), fragmentClassName);
        fragment.setArguments(bundle);
        manager.beginTransaction().add(containerId, fragment, fragmentClassName).commit();
    }

    public void setTitleActionBar(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void goToActivity(Activity activity, Intent intent, boolean isFinish) {
        activity.startActivity(intent);
        if (isFinish) {
            activity.finish();
        }
    }

    /**
     * Runs the first action on screens at least 960dp wide, the second on the others.
     */
    public void handlerMultiUIwh960(Function0<Unit> wide, Function0<Unit> narrow) {
        if (getResources().getConfiguration().screenWidthDp >= 960) {
            wide.invoke();
        } else {
            narrow.invoke();
        }
    }

    @Override
    public void showToast(@StringRes int message, boolean flag, int type) {
        showToast(getString(message), flag, type);
    }

    @Override
    public void showToast(String message, boolean flag, int type) {
        displayToast = new DisplayToast(this, flag, type, message);
        displayToast.run();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void showDialog(Dialog newDialog) {
        dismissDialog();
        dialog = newDialog;
        dialog.show();
    }

    public void showDialogProgressCircle(@StringRes int title, @StringRes int message) {
        showDialog(new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setView(new ProgressBar(this))
                .setCancelable(false)
                .create());
    }

    /**
     * The action gets the checked positions and their texts joined by ", ". The neutral button, when
     * it has a text, unchecks everything.
     */
    public void showDialogMultiChoice(String title, List<String> items, List<Integer> selected,
                                      boolean cancelable, String positiveText,
                                      Function2<? super List<Integer>, ? super String, Unit> action,
                                      @Nullable String negativeText, @Nullable Function0<Unit> negativeAction,
                                      @Nullable String neutralText) {
        boolean[] checked = new boolean[items.size()];
        for (Integer index : selected) {
            checked[index] = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(cancelable)
                .setMultiChoiceItems(items.toArray(new String[0]), checked,
                        (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(positiveText, (d, which) -> {
                    List<Integer> indexes = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            indexes.add(i);
                            names.add(items.get(i));
                        }
                    }
                    action.invoke(indexes, String.join(", ", names));
                });
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> {
                if (negativeAction != null) negativeAction.invoke();
            });
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, null);
        }
        AlertDialog alertDialog = builder.create();
        showDialog(alertDialog);
        if (neutralText != null) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = false;
                    alertDialog.getListView().setItemChecked(i, false);
                }
            });
        }
    }

    public void showDialogMultiChoice(String title, List<String> items, List<Integer> selected,
                                      boolean cancelable, String positiveText,
                                      Function2<? super List<Integer>, ? super String, Unit> action) {
        showDialogMultiChoice(title, items, selected, cancelable, positiveText, action, null, null, null);
    }

    /**
     * The action gets the chosen position and its text.
     */
    public void showDialogSingleChoice(String title, List<String> items, int selectedIndex,
                                       boolean cancelable, String positiveText,
                                       Function2<? super Integer, ? super String, Unit> action) {
        int[] chosen = {selectedIndex};
        showDialog(new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(cancelable)
                .setSingleChoiceItems(items.toArray(new String[0]), selectedIndex, (d, which) -> chosen[0] = which)
                .setPositiveButton(positiveText, (d, which) -> {
                    if (chosen[0] >= 0) action.invoke(chosen[0], items.get(chosen[0]));
                })
                .create());
    }

    /** Screens with a toolbar of their own set it up here, once their content view is set. */
    public void setToolBar() {
    }

    private DisplayToast displayToast;

    /** Takes away the toast this screen showed last. */
    public void dismissToast() {
        if (displayToast != null) displayToast.cancel();
    }

    /** Shows the toolbar's home arrow (android.R.id.home). */
    public void displayIconHomeActionbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The dialog shown now when it is a MaterialDialog; dismissDialog closes it like the others. */
    @Nullable
    public MaterialDialog getMaterialDialog() {
        return dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    public void setMaterialDialog(@Nullable MaterialDialog materialDialog) {
        dialog = materialDialog;
    }

    public void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void showMessageCheckInternet() {
        showToast(R.string.kiem_tra_ket_noi, false, 4);
    }

    /** Whether the user has the right "<feature>_Read"; one without it is told so and the screen closes. */
    public boolean checkPermission(String feature) {
        boolean allowed = CashierApplication.get(this).getApplicationComponent().dataManager().hasPermission(feature + "_Read");
        if (!allowed) {
            showToast(R.string.thong_bao_khong_co_quyen_su_dung, true, 1);
            finish();
        }
        return allowed;
    }

    /**
     * For narrow screens. With no previous fragment ("") the fragment becomes the container's only one;
     * else it goes over the previous one (tagged with its class name), which back shows again.
     */
    public void displayMultiFragment(int containerId, String fragmentClassName, String previousFragmentClassName, Bundle bundle) {
        FragmentManager manager = getSupportFragmentManager();
        if (previousFragmentClassName.isEmpty()) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            displayFragment(containerId, fragmentClassName, bundle);
            return;
        }
        Fragment fragment = manager.getFragmentFactory().instantiate(getClassLoader(), fragmentClassName);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment previous = manager.findFragmentByTag(previousFragmentClassName);
        if (previous != null) {
            transaction.hide(previous);
        }
        transaction.add(containerId, fragment, fragmentClassName).addToBackStack(fragmentClassName).commit();
    }
    /** A question with two answers; either closes it. */
    public void showDialogBasic(@StringRes int title, @StringRes int content, @StringRes int textPositive,
                                Function0<Unit> actionPositive, @StringRes int textNegative, Function0<Unit> actionNegative) {
        showDialog(new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(textPositive, (d, which) -> actionPositive.invoke())
                .setNegativeButton(textNegative, (d, which) -> actionNegative.invoke())
                .create());
    }

    /** Width of a product tile of the default size. */
    @DimenRes
    public int getWidthItemProduct() {
        return R.dimen.width_item_product;
    }

    /** Width of a product tile of the size chosen in the product screen settings. */
    @DimenRes
    public int getWidthItemProductCustom() {
        switch (preferencesHelper.getMenuItemSize()) {
            case 1: return R.dimen.width_item_product_small;
            case 3: return R.dimen.width_item_product_large;
            default: return R.dimen.width_item_product;
        }
    }

    /**
     * Asks a day (from, or today) and, for a range, a second day (to, or the first); the action
     * gets both at the start of their day, the same day twice without a range.
     */
    public void showDialogDateV2(@Nullable Date fromDate, @Nullable Date toDate, boolean cancelable, boolean isRange,
                                 Function2<? super Date, ? super Date, Unit> action) {
        pickDate(R.string.tu_ngay, fromDate, cancelable, from -> {
            if (isRange) {
                pickDate(R.string.den_ngay, toDate != null ? toDate : from, cancelable, to -> action.invoke(from, to));
            } else {
                action.invoke(from, from);
            }
            return Unit.INSTANCE;
        });
    }

    private void pickDate(@StringRes int title, @Nullable Date date, boolean cancelable, Function1<Date, Unit> action) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) calendar.setTime(date);
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.clear();
            chosen.set(year, month, day);
            action.invoke(chosen.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.setTitle(title);
        picker.setCancelable(cancelable);
        picker.show();
    }

    @Override
    public void showToast(String message, boolean flag, int type, boolean replace) {
        if (replace) dismissToast();
        showToast(message, flag, type);
    }

    /** Asks one day (today first); the action gets it at the start of the day. */
    public void showDialogDateV2(boolean cancelable, Function1<? super Date, Unit> action) {
        showDialogDateV2(null, null, cancelable, false, (from, to) -> action.invoke(from));
    }
}
