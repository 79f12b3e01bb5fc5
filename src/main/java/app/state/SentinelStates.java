/*
 * Defines three shared Symbol constants, labelled NULL, UNINITIALIZED and DONE, for any code to
 * reference as markers.
 */
package app.state;

import internal.Symbol;

/**
 * Shared sentinel markers.
 */
public abstract class SentinelStates
{

    public static final Symbol NULL_STATE = new Symbol("NULL");
    public static final Symbol UNINITIALIZED_STATE = new Symbol("UNINITIALIZED");
    public static final Symbol DONE_STATE = new Symbol("DONE");

}
