/*
 * Checked exception with no message, cause or fields of its own.
 */
package com.calbeza.eurotaxi.connector;

public class ServerUnavailableException extends Exception {
}
