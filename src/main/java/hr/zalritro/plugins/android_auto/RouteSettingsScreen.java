/*
 * Shows a list of route-avoidance toggles, each tied to one bit of an integer mask; flipping a
 * toggle updates the mask and immediately sends the whole mask to the navigation API, so there is
 * no separate save step.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.Utils.*;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;

public class RouteSettingsScreen extends Screen {
    /**
     * Bit set of avoided route features, starting from the mask passed in and changed in place by
     * the toggles; the bits used are 1, 2, 4 and 8.
     */
    private int mAvoidMask;

    public RouteSettingsScreen(CarContext ctx, int avoidMask) {
        super(ctx);
        mAvoidMask = avoidMask;
    }

    /**
     * Builds one toggle row for the bit in mymask, checked when that bit is set; for example, with
     * mAvoidMask 5 the rows for 1 and 4 start checked and the rows for 2 and 8 do not.
     */
    private Row addAvoidItem(String text, String icon, int mymask) {
        Row.Builder bld = new Row.Builder().setTitle(expandMacro(text));
        bld.setToggle(new Toggle.Builder(c -> {
            // Set or clear only this row's bit so the other toggles keep their state; turning off
            // 4 in mask 5 leaves 1.
            if (c) mAvoidMask |= mymask;
            else mAvoidMask &= ~mymask;
            // The full mask is sent on every change, and the result callback ignores the outcome.
            api().setRouteSettings(0, mAvoidMask, result -> {});
        })
        .setChecked((mymask & mAvoidMask) != 0)
        .build());
        if (icon != null) bld.setImage(getIcon(icon, "white"));
        return bld.build();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder bld = new ItemList.Builder();
        // The screen order and the bit values differ: the ferries row uses 2 while the tolls row
        // uses 4.
        bld.addItem(addAvoidItem("#avoid-highways", "symbol.svg#nav_highway", 1));
        bld.addItem(addAvoidItem("#avoid-tolls", "symbol.svg#nav_toll", 4));
        bld.addItem(addAvoidItem("#avoid-ferries", "symbol.svg#nav_ferry", 2));
        bld.addItem(addAvoidItem("#avoid-unpaved", "symbol.svg#nav_unpaved", 8));
        return new ListTemplate.Builder()
                .setTitle(expandMacro("#avoid-title"))
                .setHeaderAction(Action.BACK)
                .setSingleList(bld.build())
                .build();
    }
}
