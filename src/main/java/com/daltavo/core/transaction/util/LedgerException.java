/*
 * Checked exception whose message is a short code such as address_length_error.
 */
package com.daltavo.core.transaction.util;

public class LedgerException extends Exception{
    public LedgerException(String message) {
    super(message);
  }
}
