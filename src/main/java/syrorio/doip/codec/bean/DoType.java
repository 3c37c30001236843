/*
 * Kinds of digital object, one of which each DigitalObject holds.
 */
package syrorio.doip.codec.bean;

public enum DoType {
    Json, Temp, Metadata, DOList
}
