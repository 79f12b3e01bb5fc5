/*
 * Labels the protocol a ProtocolDetector recognised: MTP or unknown.
 */
package com.solrelio.wrapped.mcs.protocoldetector;

public enum EDetectedProtocolType {
  EDPT_MTP,
  EDPT_Unknown,
}
