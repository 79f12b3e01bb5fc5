/*
 * Shows an error screen built by Utils.showError, using fixed English defaults when the given
 * title or description is null or empty.
 */
package hr.zalritro.plugins.android_auto;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Template;

public class MessageScreen extends Screen {
    private final String mTitle;
    private final String mDescription;

    public MessageScreen(CarContext carContext, String title, String description) {
        super(carContext);
        // An empty string counts the same as null here.
        mTitle = (title == null || title.length() == 0) ? "Unknown Error" : title;
        mDescription = (description == null || description.length() == 0) ? "Unknown error occurred in application." : description;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        return Utils.showError(mTitle, mDescription).build();
    }
}
