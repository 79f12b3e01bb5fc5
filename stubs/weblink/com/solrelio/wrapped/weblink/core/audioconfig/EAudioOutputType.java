// Stand-in for the WebLink SDK's audio output enum (not in the tree, served by no registry).
package com.solrelio.wrapped.weblink.core.audioconfig;

public enum EAudioOutputType { MAIN, NAVIGATION, PHONE }
