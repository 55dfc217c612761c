// Stand-in for the Easemob SDK's video body: a video file with its length in seconds and a thumbnail.
package com.easemob.chat;

import java.io.File;

public class VideoMessageBody extends FileMessageBody {
    final ImageMessageBody thumbnail;
    private final int length;

    public VideoMessageBody(File file, File thumbnail, int length) {
        super(file);
        this.thumbnail = new ImageMessageBody(thumbnail);
        this.length = length;
    }

    public String getLocalThumb() {
        return thumbnail.getLocalUrl();
    }

    public String getThumbnailUrl() {
        return thumbnail.getRemoteUrl();
    }

    public int getLength() {
        return length;
    }
}
