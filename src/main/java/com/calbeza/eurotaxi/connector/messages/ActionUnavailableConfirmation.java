/*
 * Outgoing message pairing the fixed actionUnavailableConfirmation type tag with a caller-supplied
 * long id.
 */
package com.calbeza.eurotaxi.connector.messages;

public class ActionUnavailableConfirmation implements JSONConvertible{

    public final String type = "actionUnavailableConfirmation";
    public long id;

    public ActionUnavailableConfirmation(long id) {
        this.id = id;
    }
}
