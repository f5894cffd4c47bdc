/*
 * Holds a language that is offered for choice, with its display name and its locale code, both
 * fixed when it is built.
 */
package com.calbeza.eurotaxi;

/**
 * A language the app offers: its own name and its locale code.
 */
public class Language {

    public final String name;
    public final String code;

    public Language(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
