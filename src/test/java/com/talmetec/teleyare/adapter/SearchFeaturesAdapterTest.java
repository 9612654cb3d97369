/*
 * Tests that the search-filter adapter writes what the user types or checks back into the matching
 * feature model. It also checks that a tap on the row after the last feature reaches the
 * registered listener. Each row is built fresh through onCreateViewHolder and onBindViewHolder, as
 * a RecyclerView would build it, so edits go through the bound views' own listeners.
 */
package com.talmetec.teleyare.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.talmetec.teleyare.models.srearch.freatures.SearchFeaturesModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchFeaturesAdapterTest {

    /**
     * Set by the listener, so a non-null value proves the click was reported.
     */
    private View mClicked;

    @Test
    public void writesTheUsersChoicesIntoTheFiltersAndReportsTheSearchClick() {
        SearchFeaturesAdapter adapter = new SearchFeaturesAdapter(RuntimeEnvironment.getApplication());
        ArrayList<SearchFeaturesModel> features = new ArrayList<>(SearchFeaturesModel.getStaticFeatures(
                RuntimeEnvironment.getApplication(), "12", null, false));
        adapter.setItems(features);
        adapter.setSearChFeaturesAdapterListener(view -> mClicked = view);

        ((EditText) row(adapter, 1).getChildAt(1)).setText("Ali");
        ((CheckBox) row(adapter, 4).getChildAt(0)).setChecked(true);
        // Position features.size() is one past the last feature, which is the row used for the
        // search click.
        row(adapter, features.size()).getChildAt(0).performClick();

        // Typed text lands in the model's _string field and the check mark in _boolean, which
        // shows which value slot each row kind writes.
        assertEquals("Ali", adapter.getItems().get(1).getValue()._string);
        assertTrue(adapter.getItems().get(4).getValue()._boolean);
        assertNotNull(mClicked);
    }

    /**
     * Builds and binds a one-off holder for the position inside a throwaway FrameLayout, and
     * returns its root so that callers can reach its children by index.
     */
    private static ViewGroup row(SearchFeaturesAdapter adapter, int position) {
        SearchFeaturesAdapter._ViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return (ViewGroup) holder.itemView;
    }
}
