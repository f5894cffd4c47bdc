/*
 * Lists the counter's four states; Counter stores each one by its ordinal.
 */
package com.calbeza.eurotaxi.counter;

public enum CounterState {
    ON,
    PARTIALLY_ON,
    PAUSED,
    OFF
}
