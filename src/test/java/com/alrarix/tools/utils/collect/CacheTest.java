package com.alrarix.tools.utils.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CacheTest {

    @Test
    void lruComputesMissesAndEvictsTheLeastRecentlyUsed() {
        List<String> evicted = new ArrayList<>();
        Map<Integer, String> cache = Cache.lru(2, (Integer key) -> "v" + key, evicted::add);
        assertEquals("v1", cache.get(1));
        cache.get(2);
        cache.get(1);
        cache.get(3);
        assertEquals(List.of("v2"), evicted);
        assertEquals(List.of(1, 3), new ArrayList<>(cache.keySet()));
        cache.clear();
        assertEquals(List.of("v2"), evicted);
    }
}
