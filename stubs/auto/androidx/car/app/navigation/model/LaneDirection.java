// Stand-in for androidx.car.app.navigation.model.LaneDirection (Car App Library, not on Maven
// Central): a lane's shape and whether the route takes it.
package androidx.car.app.navigation.model;

public final class LaneDirection {
    public static final int SHAPE_STRAIGHT = 2;
    public static final int SHAPE_NORMAL_LEFT = 5;
    public static final int SHAPE_NORMAL_RIGHT = 6;

    private final int mShape;
    private final boolean mRecommended;

    private LaneDirection(int shape, boolean recommended) {
        mShape = shape;
        mRecommended = recommended;
    }

    public static LaneDirection create(int shape, boolean isRecommended) {
        return new LaneDirection(shape, isRecommended);
    }
}
