// Stand-in for the iFlytek speech SDK: an error handed to SynthesizerListener.onCompleted (null
// when speaking ended normally, which is all the stand-in reports).
package com.iflytek.cloud;

public class SpeechError extends Exception {
	public SpeechError(String description) {
		super(description);
	}
}
