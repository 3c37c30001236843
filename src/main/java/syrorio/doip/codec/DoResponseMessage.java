/*
 * A DoMessage whose isRequest is fixed to false, so encodeHeader leaves the request bit clear.
 */
package syrorio.doip.codec;

import syrorio.doip.codec.message.DoMessage;

public class DoResponseMessage extends DoMessage {
    @Override
    public boolean isRequest() {
        return false;
    }
}
