/*
 * Error response carrying one ErrorCode string, with a result total of zero.
 */
package com.evrinex.seek.api.core.response;

public class ErrorResponse extends SeekResponse
{

    private String errorCode = ErrorCode.UNKNOWN ;

    /**
     * @param errorCode
     */
    public ErrorResponse(String errorCode)
    {
        // Reports zero results, since an error carries none.
        super(0);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

}
