// Stand-in for the WebLink SDK's audio codec enum (not in the tree, served by no registry).
package com.solrelio.wrapped.weblink.core.audioconfig;

public enum EAudioCodec { AC_PCM, AC_AAC, AC_MP3 }
