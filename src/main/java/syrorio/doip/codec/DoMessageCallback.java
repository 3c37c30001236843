/*
 * Single-method hook through which a decoded DoMessage is handed to its consumer.
 */
package syrorio.doip.codec;

import syrorio.doip.codec.message.DoMessage;

public interface DoMessageCallback {
    void onResult(DoMessage msg);
}
