/*
 * Remembers which URL referred each URL and rebuilds the chain leading up to a URL. The cache is
 * access-ordered and keeps only the 5000 most recently used links.
 */
package ks.cm.antivirus.privatebrowsing.adblock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RefererChain {
    private final LruCache2 cache = new LruCache2();
    
    public List<String> getChain(String firstRef) {
        List<String> list = new ArrayList<String>();
        String ref = firstRef;
        
        // Each earlier referer is inserted at the front. Example: after put(c, b) and put(b, a),
        // getChain(c) is [a, b, c]; a referral loop stops at 10 entries.
        for (int i = 0; i < 10 && ref != null; i++) {
            list.add(0, ref);
            ref = cache.get(ref);
        }
        
        return list;
    }
    
    public void put(String url, String ref) {
        cache.put(url, ref);
    }
    
    private static class LruCache2 extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;
        
        public LruCache2() {
            super(5001, 0.75f, true);
        }
        
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, String> eldest) {
            return size() > 5000;
        }
    }
}
