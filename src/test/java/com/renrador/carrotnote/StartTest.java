/*
 * Robolectric tests checking that starting the main activity registers the plugin so that a host
 * call gets an answer, and that adapter state broadcasts are forwarded to Flutter as getBLEOpen
 * booleans.
 */
package com.renrador.carrotnote;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityRegistersThePluginWhichAnswersHostCalls() {
        DartSide dart = StartExample.start((method, args) -> { });
        assertEquals(true, dart.call("getBLEIsOpen"));
    }

    @Test
    public void adapterStateBroadcastsReachFlutterAsBluetoothOpen() {
        DartSide dart = StartExample.start((method, args) -> { });
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        StartExample.idle();
        // Only STATE_ON counts as open; STATE_OFF and STATE_TURNING_ON both report false.
        assertEquals(Arrays.asList(false, true, false), dart.values("getBLEOpen"));
    }
}
