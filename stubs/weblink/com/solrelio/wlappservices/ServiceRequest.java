// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

public class ServiceRequest {
    private byte[] body;
    private ERequestMethod method = ERequestMethod.GET;
    private int requestID;

    public byte[] b() { return body; }
    public ERequestMethod d() { return method; }
    public void f(byte[] body) { this.body = body; }
    public void g(int requestID) { this.requestID = requestID; }
    public void h(ERequestMethod method) { this.method = method; }
}
