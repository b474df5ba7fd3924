package com.evdatec.screenrecoderlib.util;

/**
 * The screen recording's channel that ScreenRecorderCtrl holds; the casts go through SocketService.
 */
public class SocChannelClient {
}
