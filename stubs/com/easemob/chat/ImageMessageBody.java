// Stand-in for the Easemob SDK's image body: the uploaded image is its own thumbnail, read with the
// secret that the server gives.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    String thumbnailSecret;

    public ImageMessageBody(File file) {
        super(file);
    }

    public String getThumbnailSecret() {
        return thumbnailSecret;
    }

    public String getThumbnailUrl() {
        return remoteUrl;
    }
}
