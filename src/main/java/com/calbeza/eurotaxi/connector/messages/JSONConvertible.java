package com.calbeza.eurotaxi.connector.messages;

/**
 * Marker interface for convertible into JSON object
 */
public interface JSONConvertible {}
