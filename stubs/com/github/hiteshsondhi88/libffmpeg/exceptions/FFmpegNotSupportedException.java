// Stand-in for the FFmpeg-Android library's "FFmpeg not supported" exception.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
