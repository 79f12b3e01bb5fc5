package com.solrelio.wrapped.mcs.connectionmanager;

import java.io.Serializable;

/**
 * This class represents a peer device that a connection can be established to.
 */
public class PeerDevice implements Comparable<PeerDevice>, Serializable {

	/** readable string used to identify device to the user */
	private String label;
	
	/** identifier of device. Used to establish connection to this device */
	private String id;
	
	/** human readable info, can be shown in the report */
	private String info;
	
	/** the device is ready to be connected */
	private boolean ready;
	
	/** Device is persistent or not */
	private boolean persistent;
    
	/** Device address */
	private String address;
    
	/** Default constructor */
	public PeerDevice() {
	    // label, id, info and address start as null.
	    this.ready = false;
	    this.persistent = false;	    
	}

	/** Two devices are equal when compareTo returns 0 */
	@Override 
	public boolean equals(Object o) { 
		// Equality rests only on id and label. Address, info, ready and persistent do not take
		// part.
		return o instanceof PeerDevice && this.compareTo((PeerDevice)o)==0; 
	}

	/** Hash built from id and label, the same fields that equals compares */
	@Override
	public int hashCode() {
		int result = (id == null) ? 0 : id.hashCode();
		result = 31 * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}

	/** reimplementation from java Comparable */
	@Override 
	public int compareTo(PeerDevice another) {
        // Orders by id, then label. A null field sorts before any string, and a null argument
        // sorts this device after it.
        int result;
        if (another == null) 
            result = 1;
        else
        {
            result = compareNullable(this.id, another.id);
            if (result == 0)
            {
                result = compareNullable(this.label, another.label);
            }
        }
		return result;
        
	}
    
	private int compareNullable(String o1, String o2) {
        return (o1 == null && o2 == null) ? 0 : 
            (o1 == null && o2 != null) ? -1 :
            (o1 != null && o2 == null) ? 1 : o1.compareTo(o2);
    }    

	/** @return human readable device label */
	public String getLabel() {
		return label;
	}
	
	/** @return device identification string */
	public String getId() {
		return id;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getInfo() {
		return info;
	}
	
	/**
	 * A device is blank when address, id and label are all empty strings. Each must be non-null,
	 * since isEmpty on null throws NullPointerException.
	 */
	public boolean isBlank() {
		return this.address.isEmpty() && this.id.isEmpty() && this.label.isEmpty();
	}
	
	public boolean isReady() {
		return this.ready;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setInfo(String info) {
		this.info = info;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
		
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(address).append(";");
		sb.append(id).append(";");
		sb.append(label).append(";");
		sb.append(info);
		return sb.toString();	
	}
}
