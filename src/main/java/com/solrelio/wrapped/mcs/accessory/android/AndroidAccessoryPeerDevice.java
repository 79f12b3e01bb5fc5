package com.solrelio.wrapped.mcs.accessory.android;

/**
 * Identifies uniquely a Android accessory and stores its information
 */
class AndroidAccessoryPeerDevice {
	/** the 1st part of the uniquely identifies an accessory */
	private String manufacturer = ""; // 1
	/** the 2nd part of the uniquely identifies an accessory */
	private String description = ""; // 2
	/** the 3rd part of the uniquely identifies an accessory */
	private String model = ""; // 3
	/** the 4th part of the uniquely identifies an accessory */
	private String uri = ""; // 4
	/**
	 * The 5th part that identifies an accessory; equals compares it like the other four.
	 */
	private String version = ""; // 5

	/**
	 * Retrieves the description
	 * 
	 * @return the description
	 */
	String getDescription() {
		return description;
	}

	/**
	 * Retrieves the manufacturer
	 * 
	 * @return the manufacturer
	 */
	String getManufacturer() {
		return manufacturer;
	}

	/**
	 * Retrieves the model
	 * 
	 * @return the model
	 */
	String getModel() {
		return model;
	}

	/**
	 * Retrieves the URI
	 * 
	 * @return the URI
	 */
	String getUri() {
		return uri;
	}

	/**
	 * Retrieves the version
	 * 
	 * @return the version
	 */
	String getVersion() {
		return version;
	}

	@Override
	/**
     * Checks whether two devices are the same by comparing all their parameters (manufacturer, description, model, uri, version)
     * @return true of equal, false otherwise
     */
	public boolean equals(Object o) {
		// A null argument or another type fails instanceof and falls through to false.
		if (o instanceof AndroidAccessoryPeerDevice) {
			AndroidAccessoryPeerDevice otherDevice = (AndroidAccessoryPeerDevice) o;
			// Every field takes part, so devices that differ only in version or URI are not equal.
			return same(manufacturer, otherDevice.getManufacturer())
			        && same(model, otherDevice.getModel())
			        && same(description, otherDevice.getDescription())
			        && same(version, otherDevice.getVersion())
			        && same(uri, otherDevice.getUri());
		}

		return false;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Sets initial device information
	 * 
	 * @param manufacturer
	 *            the manufacturer
	 * @param description
	 *            the description
	 * @param model
	 *            the model
	 * @param uri
	 *            the URI
	 * @param version
	 *            the version
	 */
	void set(String manufacturer, String description, String model,
	        String uri, String version) {
		// Arguments are stored as given; equals treats two null fields as equal.
		this.manufacturer = manufacturer;
		this.description = description;
		this.model = model;
		this.uri = uri;
		this.version = version;
	}

	/**
	 * Retrieves the device info in a string form
	 */
	@Override
	public String toString() {
		return "Manufacturer: " + manufacturer + " Model: " + model
		        + " Description: " + description + " Version: " + version
		        + " Uri: " + uri;
	}
}
