/*
 * Pairs a size with a list of JSON objects from a search; the constructor keeps the list reference
 * it is given.
 */
package syrorio.doip.sdk.common;

import com.google.gson.JsonObject;

import java.util.List;

// 用于存储搜索结果
public class SearchResult {

    // 结果大小
    public int size;
    // 结果列表
    public List<JsonObject> results;

    // 搜索结果构造方法
    public SearchResult(int size, List<JsonObject> results) {
        this.size = size;
        this.results = results;
    }
}
