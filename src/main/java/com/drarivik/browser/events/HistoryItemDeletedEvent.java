package com.drarivik.browser.events;

public class HistoryItemDeletedEvent {

}
