/*
 * Wraps a single mutable path string that identifies a bitmap, read and replaced through protected
 * accessors.
 */
package com.bosch.myspin.serversdk.maps;

public class MySpinBitmapDescriptor {

    private String path;

    /**
     * Package-private, so only classes in this package can create instances; the path is stored
     * unchecked.
     */
    MySpinBitmapDescriptor(final String path){
        this.path = path;
    }

    protected String getPath() {
        return path;
    }

    protected void setPath(String path) {
        this.path = path;
    }
}
