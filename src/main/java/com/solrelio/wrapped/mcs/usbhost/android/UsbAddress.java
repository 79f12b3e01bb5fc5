/*
 * Wraps a UsbDevice, a name and the UsbManager that answers permission checks, as a connection
 * address. Equality needs the same name and the same UsbDevice. The hash uses only the name, which
 * stays consistent because equal addresses share a name.
 */
package com.solrelio.wrapped.mcs.usbhost.android;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.solrelio.wrapped.mcs.common.IMCSConnectionAddress;

@TargetApi(12)
public class UsbAddress implements IMCSConnectionAddress {
	protected String name;
	protected UsbDevice device;
	protected UsbManager usbManager;

	public UsbAddress(UsbManager usbManager, String name, UsbDevice aoaDevice) {
		this.usbManager = usbManager;
		this.name = name;
		this.device = aoaDevice;
	}

	@Override
	public boolean isSameAddress(IMCSConnectionAddress address) {
		return this.equals(address);
	}

	@Override
	public boolean isCompatibleWith(IMCSConnectionAddress address) {
		// No address counts as compatible, so only isSameAddress can match.
		return false;
	}

	public UsbDevice getDevice() {
		return device;
	}
	
	public UsbManager getManager() {
		return usbManager;
	}

	public boolean hasPermission() {
		return usbManager.hasPermission(device);
	}

	@Override
	public boolean equals(Object o) {
		boolean bIsEqual = o == this;
		if(!bIsEqual && o != null && o instanceof UsbAddress) {
			UsbAddress address = (UsbAddress)o;
			
			bIsEqual = name.equals(address.name) && device.equals(address.device);
		}
		
		return bIsEqual;
	}
	
	public boolean isAoaCapable() {
		
		boolean isAoaDevice = false;
		
		// the device must report vendor 0x18D1 and an accessory-mode product id
		int productId = device.getProductId();
		if(device.getVendorId()==6353)
		{
			// Either accessory product id is accepted; any other vendor gives false.
			isAoaDevice = (productId == 0x2D01) || (productId == 0x2D00);
		}
		
		return isAoaDevice;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// With a null name the result is 31*17 = 527.
		result = prime * result + ((name == null) ? 0 : name.hashCode());

		return result;
	}

	@Override
	public String toString() {
		return name==null? "*null*" : name;
	}
}
