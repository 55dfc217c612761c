// Stand-in for the Easemob SDK's CMD (pass-through) body: an action, never shown or stored.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }
}
