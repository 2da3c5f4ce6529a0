// Stand-in for the FFmpeg-Android library's load-binary response handler; the project calls none
// of its members.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Has no callbacks, unlike the real handler.
 */
public class LoadBinaryResponseHandler {
}
