package com.drarivik.browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * KApplication.onCreate picks its start path from this: 0 main, 1 service process, 2 push process.
 */
public class ProcessTypeResolverTest {

    @Test
    public void processNameChoosesTheStartPath() {
        assertEquals(0, ProcessTypeResolver.getProcessType("com.armorfly.premium"));
        assertEquals(1, ProcessTypeResolver.getProcessType("com.armorfly.premium:kbrowser_service"));
        assertEquals(2, ProcessTypeResolver.getProcessType("com.armorfly.premium:gcm_service"));
        // The suffix alone, with no package before it, is not a secondary process.
        assertEquals(0, ProcessTypeResolver.getProcessType(":kbrowser_service"));
    }
}
