/*
 * Holds the fifteen Dublin Core metadata elements as public strings and converts them to and from
 * JSON with Gson, as Metainfo requires.
 */
package syrorio.doip.sdk.common;

import com.google.gson.Gson;

// 自描述类
public class DublinCore implements Metainfo {

    public String contributor;
    public String coverage;
    public String creator;
    public String date;
    public String description;
    public String format;
    public String identifier;
    public String language;
    public String publisher;
    public String relation;
    public String rights;
    public String source;
    public String subject;
    public String title;
    public String type;

    /**
     * Sets seven elements and leaves the other eight null; Gson's default settings leave null
     * fields out of the getJson output.
     */
    public DublinCore(String creator, String description, String identifier, String relation,
            String rights, String format, String type) {
        this.creator = creator;
        this.description = description;
        this.identifier = identifier;
        this.relation = relation;
        this.rights = rights;
        this.format = format;
        this.type = type;
    };

    @Override
    public String getJson() {
        return new Gson().toJson(this);
    }

    @Override
    public DublinCore parseJson(String data) {
        return new Gson().fromJson(data, DublinCore.class);
    }

}
