/*
 * Declares an empty class with no fields or methods.
 */
package com.mivelio.qianmi.view.loan;

public class LoanSenseActivity {
}
