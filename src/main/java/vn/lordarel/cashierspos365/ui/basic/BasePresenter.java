package vn.lordarel.cashierspos365.ui.basic;

/**
 * Holds the attached view between attachView and detachView; getView() is null after detach.
 */
public abstract class BasePresenter<V extends MvpView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
