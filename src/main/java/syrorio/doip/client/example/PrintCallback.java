/*
 * Callback that prints a received DoMessage to standard output: its parameters as JSON, the body
 * length, the body text when shorter than 2000 bytes, and the body reparsed as a DigitalObject.
 * isWaiting turns false once a result has arrived, so a caller can poll it.
 */
package syrorio.doip.client.example;

import syrorio.doip.codec.DoMessageCallback;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.message.DoMessage;

import com.google.gson.Gson;

import java.io.IOException;

public class PrintCallback implements DoMessageCallback {
    boolean waiting=true;
    @Override
    public void onResult(DoMessage msg) {
        System.out.println(new Gson().toJson(msg.parameters));
        System.out.println("Body Length: "+msg.body.length);
        if(msg.body.length<2000)
            System.out.println("Body: "+new String(msg.body));
        try {
            DigitalObject so=DigitalObject.parse(msg.body);
            System.out.println("DO: "+new String(so.toByteArray()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared after printing, also when parsing throws IOException, so a polling caller stops
        // waiting.
        waiting=false;
    }
    public boolean isWaiting(){
        return waiting;
    }
}
