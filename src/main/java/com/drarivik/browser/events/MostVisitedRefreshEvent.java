package com.drarivik.browser.events;

public class MostVisitedRefreshEvent {

}
