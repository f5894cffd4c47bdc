/*
 * Lists the offered interface languages as display-name and code pairs, and names the default
 * city.
 */
package com.calbeza.eurotaxi;

public class LanguageConfig {

    public static final Language[] languages = new Language[]{
            new Language("Українська", "uk"),
            new Language("Русский", "ru")
    };

    public static String defaultCity = "Vinnytsia";
}
