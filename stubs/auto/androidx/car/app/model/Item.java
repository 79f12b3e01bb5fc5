// Stand-in for androidx.car.app.model.Item (Car App Library, not on Maven Central): an entry of an
// ItemList.
package androidx.car.app.model;

public interface Item {
}
