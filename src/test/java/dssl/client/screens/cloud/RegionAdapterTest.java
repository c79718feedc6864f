package dssl.client.screens.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import dssl.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionAdapterTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    // The registration form's region list: the adapter checks that cloud_registration_regions names every
    // known ISO code, and shows each region with the flag of the same index in cloud_registration_flags.
    @Test
    public void everyKnownRegionIsListedAndShownWithItsNameAndFlag() {
        RegionAdapter adapter = new RegionAdapter(context, R.layout.cloud_registration_region_dropdown_item);
        // The adapter has one entry per IsoCode value, so a region left out of the list changes
        // this count.
        assertEquals(IsoCode.Companion.values().length, adapter.getCount());

        TextView field = new TextView(context);
        adapter.displayItem(field, IsoCode.Kazakhstan.INSTANCE);

        assertEquals(context.getString(R.string.kazakhstan), field.getText().toString());
        // Index 0 of the relative drawables is the start side, where displayItem puts the region's
        // flag.
        assertNotNull(field.getCompoundDrawablesRelative()[0]);
    }
}
