/*
 * Hosts the Unity player and connects native services to it: speech recognition, clipboard access,
 * push initialization and PCM-to-MP3 conversion. Recognition is set up in onCreate and is started
 * and stopped by runnables posted to the main looper. Its results, volume and errors go to the
 * ChatVoiceHelper game object through UnityPlayer.UnitySendMessage. Every overridden lifecycle
 * callback is also forwarded to SFOnlineHelper, and static fields expose the clipboard service and
 * the latest created or resumed activity.
 */
package com.lantenex.tgame;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.igexin.sdk.PushManager;
import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UnityVoiceActivity extends UnityPlayerActivity
{
	/**
	 * Bound to the looper of the thread that first loads this class and shared by all instances;
	 * onResume posts with the activity as token, so onPause cancels just that entry.
	 */
	public static Handler hd = new Handler();
	private MediaPlayer mPlayer;
	private boolean isInitsms = false;
	public static ClipboardManager clipboard = null;
	/**
	 * Set to this instance in onCreate and onResume and not reset in onDestroy.
	 */
	public static Activity Running = null;
	public SpeechRecognizer mSpeech;
	
	@Override
	protected void onStop() {
		super.onStop();
		SFOnlineHelper.onStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		SpeechUtility.createUtility(getApplicationContext(), "appid="+"YOUR_APP_ID");
		initfunc();
		SFOnlineHelper.onCreate(this);
		Running = this;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SFOnlineHelper.onRestart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		hd.removeCallbacksAndMessages(this);
		SFOnlineHelper.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Running = this;
		// SFOnlineHelper.onResume runs one second after resume rather than at once; onPause drops
		// it if the activity pauses first.
		hd.postAtTime(new Runnable() {
			@Override
			public void run() {
				SFOnlineHelper.onResume(UnityVoiceActivity.this);
			}
		}, this, SystemClock.uptimeMillis() + 1000);
	}

	@Override
	protected void onDestroy() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if (mSpeech != null) {
			mSpeech.destroy();
		}

		SFOnlineHelper.onDestroy(this);
		super.onDestroy();
	}
	public static void unityMessage(String msg) {
		UnityPlayer.UnitySendMessage("StartUp", "IgexinMessage", msg);
	}

	public void IgxinSMSSDK() {
		Log.d("j2game", "begin  IgxinSMSSDK ");
		PushManager.getInstance().initialize(this.getApplicationContext());
		Log.d("j2game", "end IgxinSMSSDK ");
	}
	
	public void initfunc() {
		// mInitListener is declared below, but as an instance field initializer it is already
		// assigned when onCreate runs, so the recognizer never gets a null listener.
		mSpeech = SpeechRecognizer.createRecognizer(getApplicationContext(), mInitListener);
		Log.d("j2game", "init suc");
	}
	
	public InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(int isSuc) {
		}
	};
	
	@SuppressWarnings("deprecation")
	public void copyTextToClipboard(String text) {
		ClipData clip = ClipData.newPlainText("data", text);  
		// Relies on the static clipboard set in onCreate; the "data" label is only the clip
		// description.
		clipboard.setPrimaryClip(clip);  
	}

	public void StartRecord(final String path, final int samplerate) {
		Log.d("j2game", "1");
		// Parameters are set and listening starts on the main thread whatever thread calls this;
		// samplerate is sent as text, so 16000 becomes "16000".
		Handler handler = new Handler(Looper.getMainLooper()); 
		handler.post(new Runnable(){
			public void run() {
				Log.d("j2game", "2");
				mSpeech.setParameter(SpeechConstant.DOMAIN, "iat");  
				Log.d("j2game", "2");
				mSpeech.setParameter(SpeechConstant.LANGUAGE, "zh_cn");  
				Log.d("j2game", "2");
				mSpeech.setParameter(SpeechConstant.ACCENT, "mandarin"); 
				Log.d("j2game", "2");
				mSpeech.setParameter(SpeechConstant.SAMPLE_RATE, samplerate+"");
				Log.d("j2game", "2");
				mSpeech.setParameter(SpeechConstant.ASR_AUDIO_PATH, path);
				Log.d("j2game", "2");
				mSpeech.startListening(mRecognizerListener);
			}
		});
	}

	public void PlayRecord() {
	}

	public void StopRecord() {
		// Posts to the same main queue as StartRecord, so a stop requested after a start runs
		// after that start's runnable.
		Handler handler = new Handler(Looper.getMainLooper()); 
		handler.post(new Runnable(){
			public void run() {
				mSpeech.stopListening();
			}
		});
	}
	public RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle extras) {

		}
		@Override
		public void onResult(RecognizerResult recognizerResult, boolean islast) {
			// Every result callback, partial or last, is forwarded; islast is not checked, so the
			// game gets one OnVoiceResult per callback.
			String text = JsonParser.parseIatResult(recognizerResult.getResultString());
			UnityPlayer.UnitySendMessage("ChatVoiceHelper", "OnVoiceResult", text);
			Log.d("j2game", text);
		}
		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Only the volume is sent, as a decimal string; the audio bytes are dropped.
			UnityPlayer.UnitySendMessage("ChatVoiceHelper", "OnVolumeChange", volume+"");
			Log.d("j2game", "返回音频数据："+volume);
		}

		@Override
		public void onError(SpeechError pError) {
			UnityPlayer.UnitySendMessage("ChatVoiceHelper", "OnVoiceError", pError.getErrorDescription());
			Log.d("j2game", pError.getErrorDescription());
		}

		@Override
		public void onEndOfSpeech() {
		}
		
		@Override
		public void onBeginOfSpeech() {
		}
	};

	public boolean handleMessage(Message msg) {
		return false;
	}

	public void StopPlayRecord() {
		
	}

	public void ChangePcmToMp3(String pcmPath, String mp3Path, int samplerate) {
		PcmToMp3 pcm = new PcmToMp3();
		// The success flag is only logged; the caller gets nothing back.
		boolean isSuc = pcm.ExportPcmToMp3(pcmPath, mp3Path, samplerate);
		Log.d("j2game", String.valueOf(isSuc));
	}


	public void initSMSSDK() {
	}
	

	
	public void GetVerificationCode(String iphone, String tag) {
		// isInitsms makes initSMSSDK run on the first call only.
		if (!isInitsms) {
			initSMSSDK();
		}
		isInitsms = true;
		Log.d("j2game", "GetVerificationCode suc" + iphone + tag);
	}

	public void SubmitVerificationCode(String code, String tag, String iphone) {
	}
	
	public String GetClipboardText() {
		// An empty clipboard or a first item without text gives "".
		ClipData clip = clipboard.getPrimaryClip();
		CharSequence text = clip == null ? null : clip.getItemAt(0).getText();
		return text == null ? "" : text.toString();
    }
}
