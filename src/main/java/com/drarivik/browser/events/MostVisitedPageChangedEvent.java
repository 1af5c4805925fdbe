package com.drarivik.browser.events;

public class MostVisitedPageChangedEvent {

}
