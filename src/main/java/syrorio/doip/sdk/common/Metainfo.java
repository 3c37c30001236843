/*
 * Contract for metadata that can write itself to JSON and parse itself from JSON.
 */
package syrorio.doip.sdk.common;

public interface Metainfo {

    public String getJson();

    public Metainfo parseJson(String data);
}
