/*
 * Makes the calls a game's scripts would make on a fake USB setup: it attaches two matching
 * sensors and one other device, initializes Permission and Resources, requests each sensor, grants
 * one and refuses the other, prints the granted identity and closes everything. PluginTest reuses
 * attach() and answer().
 */
package cn.telrerex.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Unity's part: the calls a game's C# scripts make, printing what each gives back.
 * Run with: mvn -q test -Dtest=UnityPlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {
	@Test
	public void play(){
		Activity activity = Robolectric.setupActivity(Activity.class);
		attach(activity, "/dev/bus/usb/001/002", 0x04B4, 0x1004);
		attach(activity, "/dev/bus/usb/001/003", 0x04B4, 0x1004);
		// A different vendor, so the filter below leaves it out and devices holds only the two
		// sensors.
		attach(activity, "/dev/bus/usb/002/004", 0x046D, 0xC077);
		Permission.initialize(activity);
		Resources.initialize(activity);
		System.out.println("count() = " + Permission.count());
		// The plug-in numbers the sensors in the device list's order.
		UsbDevice[] devices = ((UsbManager)activity.getSystemService(Activity.USB_SERVICE)).getDeviceList().values().stream().filter(device -> 0x04B4 == device.getVendorId()).toArray(UsbDevice[]::new);
		Permission[] sensors = new Permission[2];
		for(int i = 0; i < 2; i++){
			String name = devices[i].getDeviceName();
			sensors[i] = new Permission();
			// Each listener captures its device's name, so the printed reply names its sensor.
			System.out.println("request(" + i + ") = " + sensors[i].request(i, (permission, granted) -> System.out.println(name + (granted ? " granted" : " refused"))));
		}
		// Android's permission dialog: the player grants the first sensor and refuses the second.
		answer(activity, devices[0], true);
		answer(activity, devices[1], false);
		System.out.println("getIdentity() = " + sensors[0].getIdentity());
		sensors[0].close();
		sensors[1].close();
		Permission.uninitialize();
	}

	/**
	 * Builds a UsbDevice without calling its constructor, fills the private name and id fields by
	 * reflection, and registers the device with the shadow UsbManager with permission not yet
	 * granted.
	 */
	static UsbDevice attach(Activity activity, String name, int vendorId, int productId){
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", name);
		ReflectionHelpers.setField(device, "mVendorId", vendorId);
		ReflectionHelpers.setField(device, "mProductId", productId);
		shadowOf((UsbManager)activity.getSystemService(Activity.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
		return device;
	}

	static void answer(Activity activity, UsbDevice device, boolean granted){
		Intent intent = new Intent(activity.getPackageName() + ".USB_PERMISSION");
		intent.putExtra(UsbManager.EXTRA_DEVICE, device);
		intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		activity.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling it runs the receiver before
		// answer returns and callers can check the listener's result at once.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
