package ralleren.standstarter.classes;

import android.content.Context;

import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import ralleren.standstarter.models.SipLoginInfo;

/**
 * The SIP account and media settings. PortSip keeps the account it registered with here, so that
 * it can be registered again when the network comes back.
 */
public class SettingConfig {

    private static SipLoginInfo userInfo = new SipLoginInfo();

    public static void setUserInfo(SipLoginInfo info) {
        userInfo = info;
    }

    public static SipLoginInfo getUserInfo(Context context) {
        return userInfo;
    }

    /** The voice codecs that calls offer, and the loudspeaker for the stand's noise. */
    public static void setAVArguments(Context context, PortSipSdk sdk) {
        sdk.clearAudioCodec();
        sdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_PCMU);
        sdk.addAudioCodec(PortSipEnumDefine.ENUM_AUDIOCODEC_PCMA);
        sdk.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
    }
}
