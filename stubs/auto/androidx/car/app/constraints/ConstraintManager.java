// Stand-in for androidx.car.app.constraints.ConstraintManager (Car App Library, not on Maven
// Central): the host's limits on list and grid sizes; 6 is the least a host offers.
package androidx.car.app.constraints;

public class ConstraintManager {
    public static final int CONTENT_LIMIT_TYPE_LIST = 0;
    public static final int CONTENT_LIMIT_TYPE_GRID = 1;

    public int getContentLimit(int contentLimitType) {
        return 6;
    }
}
