// Stand-in for the Easemob SDK's file body: a local file, and its URL on the server once uploaded.
package com.easemob.chat;

import java.io.File;

public class FileMessageBody extends MessageBody {
    final File file;
    String remoteUrl;

    public FileMessageBody(File file) {
        this.file = file;
    }

    public String getFileName() {
        return file.getName();
    }

    public String getLocalUrl() {
        return file.getPath();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }
}
