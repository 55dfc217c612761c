// Stand-in for the Easemob SDK's listener of the chat connection.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
