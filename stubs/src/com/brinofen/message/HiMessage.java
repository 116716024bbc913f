// Stand-in for the transaction platform's HiMessage, which can't be had here.
package com.brinofen.message;

public class HiMessage {
    private final HiETF body = new HiETF();

    public HiETF getETFBody() {
        return body;
    }
}
