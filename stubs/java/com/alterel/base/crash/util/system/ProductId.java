package com.alterel.base.crash.util.system;

/**
 * Stand-in for the crash-report library's product ids (com.alterel.base.crash.util.system).
 */
public enum ProductId {
    OU
}
