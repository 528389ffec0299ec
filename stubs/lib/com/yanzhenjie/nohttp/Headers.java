/*
 * Stands in for Headers of NoHttp (com.yanzhenjie.nohttp), which no registry reachable here serves.
 * Written from this app's call sites: only the members it calls.
 */
package com.yanzhenjie.nohttp;

import java.util.List;
import java.util.Map;

/**
 * Response headers of a download, looked up by name without regard to case.
 */
public class Headers {

    private final Map<String, List<String>> mHeaders;

    public Headers(Map<String, List<String>> headers) {
        mHeaders = headers;
    }

    /**
     * The first value of the header, or null when the response has none.
     */
    public String getFirstValue(String key) {
        for (Map.Entry<String, List<String>> entry : mHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(key)
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
