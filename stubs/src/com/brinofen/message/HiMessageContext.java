// Stand-in for the transaction platform's HiMessageContext, which can't be had here.
package com.brinofen.message;

public class HiMessageContext {
    private final HiMessage currentMsg;

    public HiMessageContext(HiMessage currentMsg) {
        this.currentMsg = currentMsg;
    }

    public HiMessage getCurrentMsg() {
        return currentMsg;
    }
}
