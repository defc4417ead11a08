/*
 * Stand-in for the PortSIP VoIP SDK, which no registry serves: the audio devices and codecs that
 * the app names.
 */
package com.portsip;

public class PortSipEnumDefine {

    public enum AudioDevice { SPEAKER_PHONE, EARPIECE }

    /** Audio codecs by their RTP payload type. */
    public static final int ENUM_AUDIOCODEC_PCMU = 0;
    public static final int ENUM_AUDIOCODEC_PCMA = 8;
}
