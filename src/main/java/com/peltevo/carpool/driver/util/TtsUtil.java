/*
 * Drives iFlytek text-to-speech through a single shared instance. initTts registers the app id
 * from resources with SpeechUtility. speak creates the synthesizer on first use, applies setParam
 * once, and then starts speaking. The pause, resume and isSpeaking calls act on that same
 * synthesizer, so resumeSpeaking depends on speak having already created it.
 */
package com.peltevo.carpool.driver.util;

import android.content.Context;
import android.os.Environment;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.peltevo.carpool.driver.R;

public class TtsUtil {

	/**
	 * Voice name, used only on the cloud engine path of setParam.
	 */
	private String voicer = "xiaoyan";
	/**
	 * Fixed at "cloud", so setParam always takes the cloud branch.
	 */
	private String mEngineType = "cloud";
	private static TtsUtil mTTsUtil;
	private TtsUtil() {
	}

	public static TtsUtil getInstance() {
		if (mTTsUtil == null)
			mTTsUtil = new TtsUtil();
		return mTTsUtil;
	}

	public void initTts(Context context) {
		SpeechUtility.createUtility(context, "appid="
				+ context.getString(R.string.xf_app_id));
	}
	private SpeechSynthesizer mTts;

	public boolean speak(Context context, String text,
			SynthesizerListener mSynListener) {

		// The synthesizer and its parameters are set up only on the first speak. Later calls reuse
		// them, and the empty InitListener ignores the init result code.
		if (mTts == null) {
			mTts = SpeechSynthesizer.createSynthesizer(context,
			new InitListener() {
				@Override
				public void onInit(int code) {
				}
			});
			setParam();
		}
		int resultCode = mTts.startSpeaking(text, mSynListener);
		// Returns true when startSpeaking reports any code other than ErrorCode.SUCCESS, so true
		// means speaking did not start.
		return resultCode != ErrorCode.SUCCESS;

	}
		
	public void pauseSpeaking(){
		// Guarded by isSpeaking, so this also does nothing before the first speak.
		if(isSpeaking())mTts.pauseSpeaking();
	}
	
	public void resumeSpeaking(){
		mTts.resumeSpeaking();
	}

	public boolean isSpeaking(){
		return mTts != null && mTts.isSpeaking();
	}

	/**
	 * 参数设置
	 */
	private void setParam() {
		// Setting PARAMS to null clears earlier parameters before this method sets its own.
		mTts.setParameter(SpeechConstant.PARAMS, null);
		if (mEngineType.equals("cloud")) {
			mTts.setParameter(SpeechConstant.ENGINE_TYPE,
					SpeechConstant.TYPE_CLOUD);
			mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
		} else {
			mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
			mTts.setParameter(SpeechConstant.VOICE_NAME, "");
		}
		mTts.setParameter(SpeechConstant.STREAM_TYPE, "3");
		// 设置播放合成音频打断音乐播放
		mTts.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true");
		mTts.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
		// The synthesized audio is also written as wav to msc/tts.wav under external storage.
		mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH,Environment.getExternalStorageDirectory() + "/msc/tts.wav");
	}
}
