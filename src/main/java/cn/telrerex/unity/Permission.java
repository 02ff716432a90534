/*
 * Finds USB devices with a fixed vendor and product id and asks the user for access to one of
 * them. Pending requests sit in a shared static waitingList until the static receiver gets the
 * permission broadcast, tells the request's listener and drops the entry. initialize must run with
 * an Activity before count or request, because both read the stored activity; it registers the
 * receiver and passes the assets and an external storage folder to the native library. After
 * access is granted, getIdentity opens the device and returns its file descriptor, and close
 * releases it.
 */
package cn.telrerex.unity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

public class Permission {
	private static int idGen;
	private static Activity activity;
	private static BroadcastReceiver receiver;
	private static ArrayList<Permission> waitingList;
	static {
		System.loadLibrary("TelrerexSensor");
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (null != device){
					synchronized (waitingList) {
						for(Permission permission : waitingList){
							// Requests are matched to the broadcast by device id, not by instance.
							if(permission.device.getDeviceId() != device.getDeviceId()){
								continue;
							}
							if(null != permission.listener){
								permission.listener.onPermissionResult(permission, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
							}
							// The break straight after removing keeps the loop from going on over
							// the changed list.
							waitingList.remove(permission);
							break;
						}
					}
				}
			}
    	};
    	waitingList = new ArrayList<Permission>();
	}
	
	public static void initialize(Activity activity){
		// Unregisters the receiver from any earlier activity so it is not left registered twice.
		uninitialize();
		Permission.activity = activity;
		if(null != activity){
			activity.registerReceiver(receiver, new IntentFilter(filterName()));
		}
		nativeInitialize(activity.getAssets(), Environment.getExternalStorageDirectory().getAbsolutePath() + "/Telrerex/");
	}
	public static void uninitialize(){
		if(null != activity){
			activity.unregisterReceiver(receiver);
			activity = null;
		}
	}
	/**
	 * Returns -3 when no activity is set, or else the number of attached matching devices.
	 */
	public static int count(){
		return getCount(VID, PID);
	}
	
	private int index;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private Listener listener;
	public boolean request(int index, Listener listener){
		if(0 > index){
			return false;
		}
		do{
			// An instance holds one device at a time, so a second request fails until close clears
			// it.
			if(null != device){
				break;
			}
			UsbDevice device = null;
			// Before initialize, getCount gives -3, so any index fails this test and the request
			// returns false.
			if(index < getCount(VID, PID)){
				device = getDevice(VID, PID, index);
			}
			if(null == device){
				break;
			}
			// Only one pending request per device is allowed across all instances.
			if(isRequesting(device)){
				break;
			}
			this.index = index;
			this.device = device;
			this.listener = listener;
			synchronized (waitingList) {
				waitingList.add(this);
			}
			
			Intent intent = new Intent(filterName());
			// The index is used as the request code, so devices at different indexes get separate
			// pending intents.
			PendingIntent permission = PendingIntent.getBroadcast(activity, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			UsbManager usb = (UsbManager)activity.getSystemService(Activity.USB_SERVICE);
			usb.requestPermission(this.device, permission);
			return true;
		}while(false);
		return false;
	}
	public boolean isRequesting(){
		if(null == this.device){
			return false;
		}
		return isRequesting(this.device);
	}
	/**
	 * Returns Integer.MIN_VALUE if there is no device or the device cannot be opened; the open
	 * connection is kept, so later calls return the same descriptor.
	 */
	public int getIdentity(){
		if(null == this.device){
			return Integer.MIN_VALUE;
		}
		if(null == connection){
			UsbManager usb = (UsbManager)activity.getSystemService(Activity.USB_SERVICE);
			connection = usb.openDevice(this.device);
			if(null == connection){
				return Integer.MIN_VALUE;	
			}
		}
		return connection.getFileDescriptor();
	}
	public void close(){
		if(null != connection){
			connection.close();
			connection = null;
		}
		synchronized (waitingList) {
			waitingList.remove(this);
		}
		device = null;
	}
	
	private static boolean isRequesting(UsbDevice device){
		synchronized (waitingList) {
			for(Permission permission : waitingList){
				if(permission.device.getDeviceId() == device.getDeviceId()){
					return true;
				}
			}
		}
		return false;
	}
	
	private static int getCount(int VID, int PID){
		if(null == activity){
			return -3;
		}
		int count = 0;
		UsbManager usb = (UsbManager)activity.getSystemService(Activity.USB_SERVICE);
		HashMap<String, UsbDevice> devices = usb.getDeviceList();
		for(UsbDevice one : devices.values()){
			if(VID != one.getVendorId() || PID != one.getProductId()){
				continue;
			}
			count++;
		}
		return count;
	}
	/**
	 * Counts only matching devices in the map's order, so index 1 gives the second match, and null
	 * if there are fewer.
	 */
	private static UsbDevice getDevice(int VID, int PID, int index){
		int count = 0;
		UsbManager usb = (UsbManager)activity.getSystemService(Activity.USB_SERVICE);
		HashMap<String, UsbDevice> devices = usb.getDeviceList();
		for(UsbDevice one : devices.values()){
			if(VID != one.getVendorId() || PID != one.getProductId()){
				continue;
			}
			if(count == index){
				return one;
			}
			count++;
		}
		return null;
	}
	private static String filterName(){
		return activity.getPackageName() + ".USB_PERMISSION";
	}
	
	public static interface Listener{
		public void onPermissionResult(Permission permission, boolean granted);
	}
	
	private static final int VID = 0x04B4;
	private static final int PID = 0x1004;
	private static native void nativeInitialize(AssetManager asset, String sdcard);

}
