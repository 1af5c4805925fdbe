package com.alterel.base.crash.util.system;

/**
 * Stand-in for the crash-report library's product registry (com.alterel.base.crash.util.system):
 * the product that owns the process's crash handling.
 */
public class ConflictCommons {
    private static ProductId productId;

    public static void setProductId(ProductId id) {
        productId = id;
    }
}
