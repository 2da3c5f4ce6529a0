// Stand-in for the FFmpeg-Android library's (obfuscated) "FFmpeg not supported" exception.
package com.github.hiteshsondhi88.libffmpeg.a;

public class b extends Exception {
}
