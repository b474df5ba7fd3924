package com.evdatec.eduscreenshare2.utils;

/**
 * One encoded H.264 packet waiting in CameraLiveUtil's output queue.
 */
public class VideoFrameModel {
    public byte[] datas;
}
