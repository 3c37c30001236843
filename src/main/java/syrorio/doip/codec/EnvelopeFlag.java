/*
 * Envelope flag bits; TC marks each chunk of a split message.
 */
package syrorio.doip.codec;

public class EnvelopeFlag {
    public static final int CP = 0x01;
    public static final int EC = 0x02;
    public static final int TC = 0x04;
}
