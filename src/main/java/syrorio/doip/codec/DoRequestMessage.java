/*
 * A DoMessage whose isRequest is fixed to true, so encodeHeader always sets the request bit.
 */
package syrorio.doip.codec;

import syrorio.doip.codec.message.DoMessage;

public class DoRequestMessage extends DoMessage {
    @Override
    public boolean isRequest() {
        return true;
    }
}
