// Stand-in for androidx.car.app.model.OnClickListener (Car App Library, not on Maven Central).
package androidx.car.app.model;

public interface OnClickListener {
    void onClick();
}
