package com.solrelio.wrapped.weblink.core.clientactions;

public enum EClientResponse {
	/// Success
    CR_SUCCESS(0),
    
    /// In Progress
    CR_STARTING(1),
    
    CR_CAN_LAUNCH(50),
    CR_CAN_CHANGE_STATE(51),

    /// The action is unsupported
    CR_UNSUPPORTED_ACTION(0X3E9 /* 1001 */),

    // Request time out
    CR_TIMEOUT(0X3EA /* 1002 */),

    CR_FAILED(0X3EB /* 1003 */),

    CR_TEMPORARY_UNAVAILABLE(0X3EC /* 1004 */),

    // Unsupported uri
    CR_UNSUPPORTED_URI(0x3ED /*1005*/),

    // Invalid uri params
    CR_INVALID_URI_PARAMS(0x3EE /*1006*/);

    /**
     * Numeric code per response. Codes 0 to 51 cover success, progress and the query answers;
     * failures start at 1001 (0x3E9).
     */
    private int code;

    EClientResponse(int code) {
        this.code = code;
    }
}
