package cn.telrerex.unity;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's native part of UsbDevice, which Robolectric doesn't run: derives the
 * device id from the name /dev/bus/usb/BBB/DDD as BBB*1000+DDD, as Android does.
 */
@Implements(UsbDevice.class)
public class ShadowUsbDevice {
	@Implementation
	protected static int native_get_device_id(String name){
		String[] parts = name.split("/");
		return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
	}
}
