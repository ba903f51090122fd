package com.weldaza.fma.model;

/**
 * One error of a Perkville reply: the server's error code and its message.
 */
public class PKVErrorCode {

    /**
     * Error codes the app tells apart; each constant carries the code the server sends.
     */
    public enum PKVErrorCodes {
        PKVNotEnoughPointsError("NOT_ENOUGH_POINTS"),
        /**
         * Its code is null, so the lookup below never matches it; callers only get it through the
         * fallback.
         */
        PKVUnknownError(null);

        private final String code;

        PKVErrorCodes(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The known error whose code equals this error's code; any other code, or none, gives
     * PKVUnknownError.
     */
    public PKVErrorCodes getCodeType() {
        if (code != null) {
            for (PKVErrorCodes codeType : PKVErrorCodes.values()) {
                // code.equals(null) is false, so a constant with a null code is skipped here.
                if (code.equals(codeType.getCode())) {
                    return codeType;
                }
            }
        }
        // Reached for a null code, an empty one, or any code the enum does not list.
        return PKVErrorCodes.PKVUnknownError;
    }
}
