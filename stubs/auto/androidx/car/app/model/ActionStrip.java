// Stand-in for androidx.car.app.model.ActionStrip (Car App Library, not on Maven Central): a row of
// actions.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public final class ActionStrip {
    private final List<Action> mActions = new ArrayList<>();

    public List<Action> getActions() { return mActions; }

    public static final class Builder {
        private final ActionStrip mStrip = new ActionStrip();

        public Builder addAction(Action action) { mStrip.mActions.add(action); return this; }

        public ActionStrip build() { return mStrip; }
    }
}
