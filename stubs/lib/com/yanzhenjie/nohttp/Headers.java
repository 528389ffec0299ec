/*
 * Stands in for Headers of NoHttp (com.yanzhenjie.nohttp), which no registry reachable here serves.
 * Written from this app's call sites: only the members it (and controller.HttpManager) calls.
 */
package com.yanzhenjie.nohttp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Response headers of a download, looked up by name without regard to case.
 */
public class Headers {

    private final Map<String, List<String>> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void add(String key, String value) {
        List<String> values = mHeaders.get(key);
        if (values == null) {
            values = new ArrayList<>();
            mHeaders.put(key, values);
        }
        values.add(value);
    }

    /**
     * The first value added under this name, or null when there is none.
     */
    public String getFirstValue(String key) {
        List<String> values = mHeaders.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
