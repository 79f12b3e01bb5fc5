/*
 * Shows a grid of searchable categories, sized to the host's grid content limit. A category click
 * or the close action ends the screen, and the pushing screen learns which happened from the
 * result it is given: the chosen CategoryEntry, or null when the user closed the grid.
 */
package hr.zalritro.plugins.android_auto;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Template;

/** Grid of all the categories that can be searched. */
public class CategoriesScreen extends Screen {

    private final static String TAG = "CategoriesScreen";
    private final int mMaxItems;

    public CategoriesScreen(@NonNull CarContext carContext)
    {
        super(carContext);
        // The grid limit is read once at construction and caps how many categories
        // getCategoriesGrid puts in the grid.
        mMaxItems = carContext.getCarService(ConstraintManager.class).getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID);
    }

    /** Called when a category was clicked. Returns it as the result of this screen. */
    private void onCategoryClicked(final Utils.CategoryEntry category)
    {
        // The result must be set before finish so the screen below receives it when this one is
        // popped.
        setResult(category);
        finish();
    }

    @Override
    public @NonNull Template onGetTemplate()
    {
        GridTemplate.Builder builder =
            new GridTemplate.Builder()
                .setHeaderAction(Action.BACK)
                .setTitle(Utils.expandMacro("#"))
                .setSingleList(Utils.getCategoriesGrid(mMaxItems, this::onCategoryClicked).build());

        ActionStrip.Builder ab = new ActionStrip.Builder();
        ab.addAction(Utils.createImageAction("symbol.svg#s_ex")
                .setOnClickListener(() -> {
                    // A null result lets the caller tell a closed grid apart from a chosen
                    // category.
                    setResult(null);
                    finish();
                }).build());

        builder.setActionStrip(ab.build());
        return builder.build();
    }
}
