/*
 * Carries the query, paging, sort fields and type for a search as public mutable fields.
 */
package syrorio.doip.sdk.common;

// 该类用于搜索参数
public class SearchParameter {

    // 查询语句
    public String query;
    // 页码
    public int pageNum;
    // 页面大小
    public int pageSize;
    // 排序字段
    public String sortFields;
    // 类型
    public String type;

    // 搜索参数构造方法
    public SearchParameter(String query, int pageNum, int pageSize, String sortFields, String type) {
        this.query = query;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.sortFields = sortFields;
        this.type = type;
    }

    /**
     * One shared instance with an empty query, sort and type, page 0 and page size -1; its fields
     * are not final, so a change made through it reaches every user.
     */
    public static SearchParameter DEFAULT = new SearchParameter("", 0, -1, "", "");
}
