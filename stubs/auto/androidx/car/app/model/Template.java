// Stand-in for androidx.car.app.model.Template (Car App Library, not on Maven Central): what a
// screen hands the host to draw.
package androidx.car.app.model;

public interface Template {
}
