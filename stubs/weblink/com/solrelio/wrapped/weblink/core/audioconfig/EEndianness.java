// Stand-in for the WebLink SDK's byte order enum (not in the tree, served by no registry).
package com.solrelio.wrapped.weblink.core.audioconfig;

public enum EEndianness { LITTLE, BIG }
