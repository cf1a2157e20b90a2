package com.lorlanor.posprinterdriver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsPrintersOneToFiveFromDevicePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE).edit()
                .putString("device2_name", "Kitchen").putInt("device2_deviceType", 1)
                .putString("device2_networkAddress", "127.0.0.1").apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.deviceRecyclerView);

        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("0 - Device 1", ((TextView) list.getChildAt(0).findViewById(R.id.deviceNameTextView)).getText().toString());
        assertEquals("1 - Kitchen", ((TextView) list.getChildAt(1).findViewById(R.id.deviceNameTextView)).getText().toString());
        assertEquals("127.0.0.1.9100", ((TextView) list.getChildAt(1).findViewById(R.id.deviceAddressTextView)).getText().toString());
    }
}
