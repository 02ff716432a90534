/*
 * Robolectric tests of the Permission plug-in on fake USB devices: each test attaches one device
 * (vendor 0x04B4, product 0x1004), calls the static Permission.initialize, requests permission and
 * delivers the system's reply with answer(), then checks what the listener recorded. Because that
 * state is static and outlives the instances, uninitialize runs after every test.
 */
package cn.telrerex.unity;

import static cn.telrerex.unity.UnityPlayerExample.answer;
import static cn.telrerex.unity.UnityPlayerExample.attach;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final UsbDevice sensor = attach(activity, "/dev/bus/usb/001/002", 0x04B4, 0x1004);
	private final ArrayList<Boolean> answers = new ArrayList<Boolean>();
	/**
	 * Records each granted flag, so the size of answers counts the replies that reached a
	 * listener.
	 */
	private final Permission.Listener listener = (permission, granted) -> answers.add(granted);

	@After
	public void uninitialize(){
		Permission.uninitialize();
	}

	/**
	 * Counts receivers registered for the package-scoped USB_PERMISSION action, the same action
	 * that answer() broadcasts.
	 */
	private int receivers(){
		return shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(activity.getPackageName() + ".USB_PERMISSION")).size();
	}

	@Test
	public void initializeRegistersOneReceiverAndCountsOnlySensors(){
		// count() is expected to return -3 before initialize and again after uninitialize.
		assertEquals(-3, Permission.count());
		// Same vendor but a different product: the count of 1 below shows it is not counted.
		attach(activity, "/dev/bus/usb/002/004", 0x04B4, 0x5678);
		Permission.initialize(activity);
		// A second initialize must not register a second receiver.
		Permission.initialize(activity);
		assertEquals(1, receivers());
		assertEquals(1, Permission.count());
		Permission.uninitialize();
		assertEquals(0, receivers());
		assertEquals(-3, Permission.count());
	}

	@Test
	public void requestIsAnsweredOnce(){
		Permission permission = new Permission();
		assertFalse(permission.request(0, listener));
		Permission.initialize(activity);
		// Both -1 and 1 fall outside the single matching sensor, index 0.
		assertFalse(permission.request(-1, listener));
		assertFalse(permission.request(1, listener));
		assertTrue(permission.request(0, listener));
		assertTrue(permission.isRequesting());
		// While index 0 is pending, another Permission cannot request the same sensor.
		assertFalse(new Permission().request(0, listener));
		answer(activity, sensor, false);
		// Only the first reply reaches the listener, and the later grant is dropped.
		answer(activity, sensor, true);
		assertEquals(1, answers.size());
		assertFalse(answers.get(0));
		assertFalse(permission.isRequesting());
		assertFalse(permission.request(0, listener));
	}

	@Test
	public void twoSensorsArePendingAtOnce(){
		UsbDevice other = attach(activity, "/dev/bus/usb/001/003", 0x04B4, 0x1004);
		Permission.initialize(activity);
		assertTrue(new Permission().request(0, listener));
		assertTrue(new Permission().request(1, listener));
		answer(activity, sensor, true);
		answer(activity, other, true);
		assertEquals(2, answers.size());
	}

	@Test
	public void grantedSensorOpensUntilClosed(){
		Permission.initialize(activity);
		Permission permission = new Permission();
		// The identity is Integer.MIN_VALUE until a grant, 0 after the grant of index 0, and
		// MIN_VALUE again after close.
		assertEquals(Integer.MIN_VALUE, permission.getIdentity());
		permission.request(0, listener);
		answer(activity, sensor, true);
		assertTrue(answers.get(0));
		assertEquals(0, permission.getIdentity());
		permission.close();
		assertEquals(Integer.MIN_VALUE, permission.getIdentity());
		assertTrue(permission.request(0, listener));
		permission.close();
		// Succeeds although the previous request was never answered, so close also ends a pending
		// request.
		assertTrue(permission.request(0, listener));
		answer(activity, sensor, false);
	}

	@Test
	public void resourcesStartThePeopleLibrary(){
		// There is no assertion, so the test passes if Resources.initialize completes without
		// throwing.
		Resources.initialize(activity);
	}
}
