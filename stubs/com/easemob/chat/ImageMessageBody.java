// Stand-in for the Easemob SDK's image body: the image is its own thumbnail.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {

    public ImageMessageBody(File file) {
        super(file);
    }

    public String getThumbnailUrl() {
        return remoteUrl;
    }
}
