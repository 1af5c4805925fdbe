package com.drarivik.browser.event;

public class HistoryChangedEvent {

}
