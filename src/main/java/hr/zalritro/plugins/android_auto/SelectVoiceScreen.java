/*
 * Lets the user pick one voice from a list that can be filtered with the search field. The list is
 * rebuilt on every render from mVoices and the current filter text, and the currently selected
 * voice is highlighted. Tapping a voice returns it as this screen's result and closes the screen,
 * so the screen that pushed it receives the chosen Voice in its result callback.
 */
package hr.zalritro.plugins.android_auto;

import static hr.zalritro.plugins.android_auto.Utils.*;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.SearchTemplate;
import androidx.car.app.model.Template;

import app.navigation.Voice;

import java.util.List;

public class SelectVoiceScreen extends Screen {
    private static final String TAG="SelectVoiceScreen";
    private final List<Voice> mVoices;
    /**
     * Filter text, starting empty so that every voice is listed at first.
     */
    private String mSearchText = "";

    public SelectVoiceScreen(CarContext ctx, List<Voice> voices) {
        super(ctx);
        mVoices = voices;
    }
    private Row addVoiceItem(Voice p) {
        return new Row.Builder()
                .setTitle(expandMacro(p.voiceName))
                .addText(p.language)
                .setOnClickListener(() -> {
                    // Sets the tapped voice as this screen's result before closing it, so the
                    // caller's result callback receives it.
                    setResult(p);
                    finish();
                })
                .build();
    }

    /**
     * Matches the filter against the voice name or language, ignoring case; the caller passes the
     * filter already upper-cased. For example, filter "EN" matches the language "en-US".
     */
    private boolean voiceFilter(Voice p, String filter) {
        if (filter == null || filter.isEmpty()) return true;
        if (p.voiceName.toUpperCase().contains(filter)) return true;
        else return p.language.toUpperCase().contains(filter);
    }
    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder bld = new ItemList.Builder();
        // Counts only the rows actually added, so the selected index matches the filtered list.
        // For example, with voices A, B (selected) and C, and A filtered out, B gets index 0.
        int shown = 0;
        if (mVoices != null && mVoices.size() > 0) {
            for (int idx = 0; idx < mVoices.size(); idx++) {
                Voice v = mVoices.get(idx);
                if (voiceFilter(v, mSearchText.toUpperCase()))   {
                    bld.addItem(addVoiceItem(v));
                    // If several voices are marked selected, each one overwrites the index, so the
                    // last match wins.
                    if (v.selected) {
                        bld.setSelectedIndex(shown);
                    }
                    shown++;
                }
            }
        }
        SearchTemplate.Builder stb = new SearchTemplate.Builder(mSearchListener)
                .setItemList(bld.build())
                .setSearchHint(expandMacro("#search #voice"))
                .setShowKeyboardByDefault(false)
                .setHeaderAction(Action.BACK);
        return stb.build();
    }

    private final SearchTemplate.SearchCallback mSearchListener =
        new SearchTemplate.SearchCallback() {
            @Override
            public void onSearchTextChanged(@NonNull String searchText) {
                // Every change to the text re-renders the list locally; no API call is made.
                if (!searchText.equals(mSearchText)) {
                    mSearchText = searchText;
                    invalidate();
                }
            }
        @Override
        public void onSearchSubmitted(@NonNull String searchText) {
            mSearchText = searchText;
            invalidate();
        }
    };

}
