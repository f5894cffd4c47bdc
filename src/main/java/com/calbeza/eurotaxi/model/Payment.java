/*
 * Serializable payment pairing a status with a cash-or-card type, plus lookups for the matching
 * drawable and string resources. The no-argument payment starts as NEW and CASH.
 */
package com.calbeza.eurotaxi.model;

import com.calbeza.ataxi.R;

import java.io.Serializable;

public class Payment implements Serializable {
    public enum Type{CASH, CARD}
    public enum Status{NEW, PENDING, SUCCESS, ERROR;
        /**
         * Case-insensitive parse, e.g. "success" gives SUCCESS; null or unrecognised text such as
         * "done" falls back to NEW instead of throwing.
         */
        public static Status get(String status){
            try {
                return Status.valueOf(status.toUpperCase());
            } catch(Exception e){
                return NEW;
            }
        }
    }

    private Status status;
    private Type type;

    public Payment(){
        this(Status.NEW.toString(), Type.CASH);
    }

    public Payment(String status, Type type){
        this.status = Status.get(status);
        this.type = type;
    }

    public Status getStatus(){
        return status;
    }

    public void setStatus(Status status){
        this.status = status;
    }

    public void setStatus(String status){
        this.status = Status.get(status);
    }

    public Type getType(){
        return type;
    }

    public void setType(Type type){
        this.type = type;
    }

    /**
     * NEW counts as pending too, so only SUCCESS and ERROR count as settled.
     */
    public boolean isPending(){
        return status == Status.NEW || status == Status.PENDING;
    }

	public int getImage(){
		return getImage(type);
	}

	/**
	 * Any type other than CARD, including null, maps to the cash icon.
	 */
	public static int getImage(Type paymentType){
		return paymentType == Type.CARD ? R.drawable.payment_type_card : R.drawable.payment_type_cash;
	}

    public int getText(){
        return type == Type.CARD ? R.string.payment_type_card : R.string.payment_type_cash;
    }

}
