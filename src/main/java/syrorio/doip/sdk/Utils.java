/*
 * Declares the empty public class Utils, which has no members.
 */
package syrorio.doip.sdk;

public class Utils {

}
