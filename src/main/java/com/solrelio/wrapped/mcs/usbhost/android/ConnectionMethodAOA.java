/*
 * Tracks attached USB devices reported by an AOAListener, asks for permission or switches them to
 * accessory mode, and opens an AOALayer data connection to a chosen device. onDevicesChanged
 * handles hotplug: it compares the listener's current addresses with knownAddresses, removes
 * connections for devices that vanished, then stores the new list. scan reports devices from a
 * snapshot of knownAddresses, and connect2 looks the device up by name in the listener's list and
 * opens a layer. Only one data layer is held; opening a new one removes the previous layer's
 * connection. synchronized(this) guards knownAddresses and the listener lookups.
 */
package com.solrelio.wrapped.mcs.usbhost.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.solrelio.wrapped.mcs.common.IMCSDataLayer;
import com.solrelio.wrapped.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.wrapped.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.wrapped.mcs.connectionmanager.PeerDevice;
import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionMethodAOA extends ConnectionMethod implements
		AOAListener.IUsbAccessoryNotification {

	/**
	 * Source of the attached addresses and of permission and accessory requests; it is
	 * dereferenced without a null check, so it must be set before findAddress or onDevicesChanged
	 * runs.
	 */
	private AOAListener listener;
	private Context context;
	/**
	 * Address list from the last onDevicesChanged, compared with the next list to find unplugged
	 * devices.
	 */
	private List knownAddresses = new ArrayList();

	private static final String TAG = "ConnectionMethodAOA";
	private IMCSDataLayer dataLayer;

	/**
	 * Returns false for a null address or a layer that fails to open; on success it replaces
	 * dataLayer and registers the connection.
	 */
	private boolean openConnection(UsbAddress address) {
		if (address != null) {
			MCSLogger.logInfo(TAG,
					"Opening connection to " + address.getDevice().getDeviceName());

			AOALayer layer = new AOALayer();
			// open the AOALayer
			if (layer.openConnection(address)) {

				// The old layer's connection has to be removed before the field is overwritten,
				// because its reference is lost afterwards.
				if (dataLayer != null) {
					// if we are replacing a data layer, then remove the
					// connection
					removeConnectionByLayer(dataLayer);
				}

				// remember the new layer
				this.dataLayer = layer;

				MCSLogger.logInfo(TAG, "USB layers attached! =" + address);

				addConnection2(toPeerDevice(address), dataLayer);
				return true;
			}
		}
		return false;
	}

	@Override
	public String getTypeName() {
		return "USB";
	}

	private UsbAddress findAddress(PeerDevice device) {
		synchronized (this) {

			List addresses = listener.getAddresses();

			for (Iterator iterator = addresses.iterator(); iterator.hasNext();) {
				UsbAddress address = (UsbAddress) iterator.next();
				// Matching by label works because toPeerDevice sets the label to the device name.
				if (device.getLabel().compareTo(address.getDevice().getDeviceName()) == 0)
					return address;
			}
			return null;
		}
	}

	private PeerDevice toPeerDevice(UsbAddress address) {
		PeerDevice peerDevice = new PeerDevice();
		UsbDevice device = address.getDevice();
		peerDevice.setAddress(device.getDeviceName());
		peerDevice.setLabel(device.getDeviceName());
		peerDevice.setId(getTypeName());
		// A device counts as persistent only while permission is granted.
		peerDevice.setPersistent(address.hasPermission());
		return peerDevice;
	}

	@Override
	public boolean connect2(PeerDevice device) {
		UsbAddress address = findAddress(device);
		if (address != null && address.hasPermission() && address.isAoaCapable()) {
			MCSLogger.logInfo(TAG, "Connecting to " + device.getAddress());
			return openConnection(address);
		} else {
			MCSLogger.logInfo(TAG, "UsbAccessory for device " + device.getAddress() + " not found! ");
		}
		return false;
	}

	@Override
	protected boolean connectInternal(PeerDevice device) {
		// Removes the device's connection instead of opening one; onDevicesChanged uses it for
		// unplugged devices.
		return this.removeConnectionByDevice(device);
	}

	@Override
	public boolean scan(IDeviceScanningNotification notification, boolean bForce) {
		if ((notification != null) && notification.onScanStarted(getTypeName())) {

			List addresses = null;
			// take a snapshot of the known USB devices
			synchronized (this) {
				// Copied under the lock so that the notification callbacks run without holding it.
				addresses = new ArrayList(knownAddresses);
			}

			for (Iterator iterator = addresses.iterator(); iterator.hasNext();) {
				UsbAddress address = (UsbAddress) iterator.next();

				if (address.hasPermission() && address.isAoaCapable()) {
					notification.onDeviceFound(toPeerDevice(address));
				}
			}
			notification.onScanFailed(getTypeName());
			return true;
		}
		return false;
	}

	@Override
	public void onDevicesChanged() {
		synchronized (this) {
			List addresses = listener.getAddresses();

			// keep only the devices that are no longer attached
			knownAddresses.removeAll(addresses);

			// drop the devices that were unplugged
			for (Iterator iterator = knownAddresses.iterator(); iterator
					.hasNext();) {
				UsbAddress address = (UsbAddress) iterator.next();
				connectInternal(toPeerDevice(address));
			}
			knownAddresses.clear();
			knownAddresses.addAll(addresses);

			// request permission for new devices or set them up as accessories
			for (Iterator iterator = addresses.iterator(); iterator.hasNext();) {
				UsbAddress address = (UsbAddress) iterator.next();

				// Permission is not requested again while a request is pending or was denied; a
				// permitted device without an accessory product id is switched to accessory mode
				// instead.
				if (!address.hasPermission() && !listener.isPending(address)
						&& !listener.isDenied(address)) {
					listener.requestPermission(context, address);
				} else if (address.hasPermission() && !address.isAoaCapable()) {
					listener.setupAccessory(address);
				}
			}
		}
	}

	enum State {
		None, Listening, Connecting, Connected
	}
}
