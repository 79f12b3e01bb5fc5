// Stand-in for the WebLink App Services SDK (not in the tree, served by no registry), with the
// member names that the app calls.
package com.solrelio.wlappservices;

public enum EServiceErrorCode { InvalidArgument, NotAvailable, SE_ServiceErrorFatal }
