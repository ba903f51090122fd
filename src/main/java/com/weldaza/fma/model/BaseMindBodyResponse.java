package com.weldaza.fma.model;

import com.weldaza.fma.R;

/**
 * Common part of every SOAP result: the status, error code and message the server reports, and
 * the paging counts of list results.
 */
public class BaseMindBodyResponse {
    /**
     * Compared ignoring case; any other status, null included, is a failure.
     */
    public static final String STATUS_SUCCESS = "Success";

    private String status;
    private String errorCode;
    private String message;
    /**
     * The only field that toString leaves out.
     */
    private String xmlDetail;
    /**
     * The paging counts are boxed and stay null when a result carries none.
     */
    private Integer resultCount;
    private Integer currentPageIndex;
    private Integer totalPageCount;

    public BaseMindBodyResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getXmlDetail() {
        return xmlDetail;
    }

    public void setXmlDetail(String xmlDetail) {
        this.xmlDetail = xmlDetail;
    }

    public Integer getResultCount() {
        return resultCount;
    }

    public void setResultCount(Integer resultCount) {
        this.resultCount = resultCount;
    }

    public Integer getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(Integer currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public Integer getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(Integer totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    /**
     * Only the status "Success" (in any case) is a success.
     */
    public boolean isSuccess() {
        // Called on the constant, so a null status gives false instead of throwing
        // NullPointerException.
        return STATUS_SUCCESS.equalsIgnoreCase(status);
    }

    /**
     * The string resource that explains the failure to the user; R.string.empty_message when there
     * is no such text. Subclasses map known server messages to their own resources.
     */
    public int getHumanizedMessageResource() {
        return R.string.empty_message;
    }

    @Override
    public String toString() {
        return "BaseMindBodyResponse [status=" + status + ", errorCode=" + errorCode + ", message=" + message
                + ", resultCount=" + resultCount + ", currentPageIndex=" + currentPageIndex
                + ", totalPageCount=" + totalPageCount + "]";
    }
}
