// Stand-in for androidx.car.app.model.MessageTemplate (Car App Library, not on Maven Central): a
// message with up to two actions.
package androidx.car.app.model;

import java.util.ArrayList;
import java.util.List;

public final class MessageTemplate implements Template {
    private final CharSequence mMessage;
    private Action mHeaderAction;
    private CharSequence mTitle;
    private CarIcon mIcon;
    private final List<Action> mActions = new ArrayList<>();

    private MessageTemplate(CharSequence message) {
        mMessage = message;
    }

    public CharSequence getMessage() { return mMessage; }

    public CharSequence getTitle() { return mTitle; }

    public List<Action> getActions() { return mActions; }

    public static final class Builder {
        private final MessageTemplate mTemplate;

        public Builder(CharSequence message) { mTemplate = new MessageTemplate(message); }

        public Builder setHeaderAction(Action action) { mTemplate.mHeaderAction = action; return this; }

        public Builder setTitle(CharSequence title) { mTemplate.mTitle = title; return this; }

        public Builder setIcon(CarIcon icon) { mTemplate.mIcon = icon; return this; }

        /**
         * Any number of actions is kept here, whereas the library throws IllegalArgumentException
         * past two.
         */
        public Builder addAction(Action action) { mTemplate.mActions.add(action); return this; }

        public MessageTemplate build() { return mTemplate; }
    }
}
