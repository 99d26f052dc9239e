/*
 * Speaks queued text messages aloud, one at a time, as a started service. Intents carrying "tts"
 * or "ttses" extras pass items through tryOffer into a FIFO queue, and speakNext moves one item at
 * a time into mCurrentSpeakingBean. The synthesizer reports back to this object as its listener.
 * On each completion the current item is either spoken again or marked read on the server, and
 * then the next item is taken. Two maps act as id sets: one keeps an id from being queued twice
 * while it waits or plays, the other keeps it out until the server confirms the read mark.
 */
package com.peltevo.carpool.driver.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.MsgBean;
import com.peltevo.carpool.driver.bean.TtsItemBean;
import com.peltevo.carpool.driver.net.AsyncNoHandleStateStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.TtsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.Header;

public class TtsService extends Service implements SynthesizerListener{
	private static final String TAG = TtsService.class.getSimpleName();

	private Queue<TtsItemBean> mTtsBeans = new LinkedList<TtsItemBean>();
	private TtsItemBean mCurrentSpeakingBean ; 
	
	/**
	 * Used as a set of msgid values; the stored Integer is always 0 and is never read.
	 */
	private Map<String,Integer> mIdsInQueue = new HashMap<String,Integer>();
	/**
	 * Ids whose read-mark request has been sent. An id stays here, and tryOffer rejects it, until
	 * the server answers with success; a failed request leaves it in place.
	 */
	private Map<String,Integer> mIdsSettingRead = new HashMap<String,Integer>();
	
	/**
	 * Set by a "pause" intent and by onSpeakPaused, cleared by onSpeakBegin and onSpeakResumed.
	 */
	private boolean mPaused = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			// The extras are checked in this order, and only the first one present is acted on.
			if(intent.hasExtra("tts")){
				TtsItemBean item = (TtsItemBean)intent.getSerializableExtra("tts");
				tryOffer(item);
			}else if(intent.hasExtra("ttses")){
				ArrayList<TtsItemBean> items = (ArrayList<TtsItemBean>)intent.getSerializableExtra("ttses");
				for(TtsItemBean bean : items){
					tryOffer(bean);
				}
			}else if(intent.hasExtra("pause")){
				log("--------TtsUtil.getInstance().isSpeaking()---------" + TtsUtil.getInstance().isSpeaking());
				// Pausing touches the synthesizer only while it is speaking, and mPaused is set at
				// once rather than waiting for onSpeakPaused.
				if(TtsUtil.getInstance().isSpeaking()){
					log("--------do pause--------");
					mPaused = true;
					TtsUtil.getInstance().pauseSpeaking();
				}
			}else if(intent.hasExtra("resume")){
				log("-------==========-isPaused()=======--------" + isPaused());
				if(isPaused()){
					log("--------do resume--------");
					TtsUtil.getInstance().resumeSpeaking();
				}
			}else if(intent.hasExtra("reqmsg")){
				requestMessages();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void tryOffer(TtsItemBean bean){
		log("--------tryOffer--------");
		// An item is queued only if it is non-null, its msgid is neither queued nor awaiting a
		// read confirmation, it is of play-out type, and it is not already read.
		if(bean != null && !mIdsInQueue.containsKey(bean.msgid) && !mIdsSettingRead.containsKey(bean.msgid)
				&& bean.isPlayOutType() && !bean.isRead()){
			mTtsBeans.offer(bean);
			mIdsInQueue.put(bean.msgid, 0);
			log("--------do offer--------");
		}
		// Playback is kicked even when nothing was queued: a paused synthesizer is resumed,
		// otherwise the next item starts. Both are skipped while NewOrderService.mHasTipped is
		// true, and the queue then waits.
		if(!NewOrderService.mHasTipped){
			if(isPaused()){
				TtsUtil.getInstance().resumeSpeaking();
			}else{
				speakNext();
			}
		}
	}
	
	private void removeId(TtsItemBean bean){
		if(bean != null){
			if(mIdsInQueue != null && mIdsInQueue.containsKey(bean.msgid)){
				mIdsInQueue.remove(bean.msgid);
			}
		}
	}
	
	private void speakNext(){
		// A non-null current item means speech is already in progress, so it is resumed instead of
		// starting another; nothing is polled until handleSpeakComplete clears the field.
		if(mCurrentSpeakingBean != null){
			TtsUtil.getInstance().resumeSpeaking();
		}else if(mCurrentSpeakingBean == null && mTtsBeans.size() > 0){
			mCurrentSpeakingBean = mTtsBeans.poll();
			// An item that canSpeak rejects goes through onCompleted as if it had just finished,
			// which bumps its count and, if it is still not speakable, marks it read and moves on.
			if(mCurrentSpeakingBean.canSpeak()){
				dospeak(mCurrentSpeakingBean.getSpeakContent());
			}else{
				onCompleted(null);
			}
		}
	}
	
	
	private void dospeak(String content) {
		// The service passes itself as the listener, so the callbacks below drive the queue
		// forward.
		TtsUtil.getInstance().speak(this, content, this);

	}

	@Override
	public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
		log("onBufferProgress  " + percent + "  ===  " + beginPos + "  ====   "  + endPos + "  ===  " + info);
	}

	@Override
	public void onCompleted(SpeechError error) {
		// Order matters: handleSpeakComplete either restarts the same item or clears
		// mCurrentSpeakingBean. speakNext then resumes in the first case or polls the next item in
		// the second.
		handleSpeakComplete();
		speakNext();
	}
	
	private void handleSpeakComplete(){
		if(mCurrentSpeakingBean != null ){
			// currentCount counts finished plays, and canSpeak decides from it whether to repeat.
			// The repeat speaks the content field, while the first play used getSpeakContent().
			mCurrentSpeakingBean.currentCount ++;
			if(mCurrentSpeakingBean.canSpeak()){
				dospeak(mCurrentSpeakingBean.content);
			}else{
				// The read mark is recorded before the id leaves mIdsInQueue, so the id stays
				// blocked from tryOffer without a gap.
				setMessageRead();
				removeId(mCurrentSpeakingBean);
				mCurrentSpeakingBean = null;
			}
		}
	}

	@Override
	public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		
	}

	@Override
	public void onSpeakBegin() {
		log("-----------onSpeakBegin-------- ");
		mPaused = false;
	}

	@Override
	public void onSpeakPaused() {
		log("-----------onSpeakPaused-------- ");
		mPaused = true;
	}

	@Override
	public void onSpeakProgress(int percent, int beginPos, int endPos) {
		
	}

	@Override
	public void onSpeakResumed() {
		log("-----------onSpeakResumed-------- ");
		mPaused = false;
	}

	private boolean isPaused(){
		return mPaused;
	}
	
	private void log(String log){
	}
	
	/**
	 * Keeps fetches from overlapping; both the success and the failure callback clear it.
	 */
	private boolean isRequestPushedMsg = false; 
	private void requestMessages(){
		if(!isRequestPushedMsg){
			isRequestPushedMsg = true;
			NetAdapter.getPushedMsgList(this, new AsyncNoHandleStateStringHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, String content) {
					MsgBean msges = App.getInstance().getBeanFromJson(content, MsgBean.class);
					// Each received item still goes through tryOffer's filters. The state
					// notification is sent only for a successful, non-empty list.
					if(msges.isResultSuccess() && msges.data != null && msges.data.size() > 0){
						for(TtsItemBean bean : msges.data){
							tryOffer(bean);
						}
						App.getInstance().tryNotifyStatePushed(App.getInstance().getDriverState(), 2);
					}
					isRequestPushedMsg = false;
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
					isRequestPushedMsg = false;
				}
			});
		}
	}
	
	private void setMessageRead(){
		if(mCurrentSpeakingBean != null){
			// The map doubles as an in-flight guard, so each msgid has at most one outstanding
			// read-mark request.
			if(!mIdsSettingRead.containsKey(mCurrentSpeakingBean.msgid)){
				mIdsSettingRead.put(mCurrentSpeakingBean.msgid, 0);
				// The id is captured here because mCurrentSpeakingBean is set to null right after
				// this call, before the response arrives.
				final String msgid = mCurrentSpeakingBean.msgid;
				NetAdapter.setMsgRead(this, msgid, new AsyncNoHandleStateStringHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {
						BaseBean bean = App.getInstance().getBeanFromJson(content, BaseBean.class);
						if(bean.isResultSuccess()){
							// Removing the id on success lets tryOffer accept that msgid again
							// later.
							if(!TextUtils.isEmpty(msgid) && mIdsSettingRead.containsKey(msgid)){
								mIdsSettingRead.remove(msgid);
							}
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
						
					}
				});
			}
		}
	}
}
