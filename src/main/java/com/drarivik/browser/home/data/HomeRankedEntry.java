/*
 * Adds a write-only integer rank to the title, url and flags inherited from HomeEntryBase.
 */
package com.drarivik.browser.home.data;

import java.io.Serializable;

public class HomeRankedEntry extends HomeEntryBase implements Serializable {

    private static final long serialVersionUID = -3372275409820292024L;
    private int rank;

    public void setRank(int rank) {
        this.rank = rank;
    }
}
