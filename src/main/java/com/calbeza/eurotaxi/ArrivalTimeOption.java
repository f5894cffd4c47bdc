/*
 * Four named constants for choosing an arrival time; the enum carries no data or behavior.
 */
package com.calbeza.eurotaxi;

public enum ArrivalTimeOption {
    LESS_THEN_5_MINUTES,
    LESS_THEN_10_MINUTES,
    CUSTOM_TIME,
    BOOK_PREORDER,
}
