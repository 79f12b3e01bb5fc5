// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

public class ServiceResponse {
    private byte[] body;
    private int requestID;

    public byte[] b() { return body; }
    public void c(int requestID) { this.requestID = requestID; }
    public void d(byte[] body) { this.body = body; }
}
