package com.solrelio.wrapped.mcs.utils.android;

import com.solrelio.wrapped.mcs.connectionmanager.ISerializer;

/** Class WLSerializer is used for object serialization and general data transfer representation */
public class WLSerializer implements ISerializer {
}
