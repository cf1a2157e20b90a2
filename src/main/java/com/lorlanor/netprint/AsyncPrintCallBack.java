/*
 * Declares how a print job reports results, errors and status changes.
 */
package com.lorlanor.netprint;

public interface AsyncPrintCallBack {
    public void printResult(String output);
    public void printErrorResult(String output);
    public void statusChange();
}
