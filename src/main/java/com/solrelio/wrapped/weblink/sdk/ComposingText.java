/*
 * Empty span type; as a NoCopySpan, it is not copied along with text.
 */
package com.solrelio.wrapped.weblink.sdk;

import android.text.NoCopySpan;

class ComposingText implements NoCopySpan 
{       
}
