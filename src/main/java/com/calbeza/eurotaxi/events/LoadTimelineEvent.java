package com.calbeza.eurotaxi.events;

/**
 * Asks the news feed to load its timeline.
 */
public class LoadTimelineEvent {
}
