// Stand-in for androidx.car.app.model.OnContentRefreshListener (Car App Library, not on Maven
// Central).
package androidx.car.app.model;

public interface OnContentRefreshListener {
    void onContentRefreshRequested();
}
