/*
 * Previews the outgoing text, voice and email messages before sending. Each time the fragment is
 * shown, onHiddenChanged reloads APNotify for the current school, shows or hides the three
 * sections according to the channels chosen in NotificationList, and calls voiceMessageFilter to
 * set up the play button for the chosen voice type. The play button either plays a WAV file at the
 * root of external storage through MediaPlayer or speaks the stored voice text through
 * TextToSpeech. recordedMessage reads that same file and returns it Base64-encoded. getInstance
 * keeps one shared static instance.
 */
package com.ralnovel.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SendMsgFrag extends Fragment implements TextToSpeech.OnInitListener, View.OnClickListener {

	/**
	 * Only assigned in getInstance, so an instance created any other way is not the one stored
	 * here.
	 */
	private static SendMsgFrag mInstance;
	TextToSpeech tts;
	RelativeLayout textLayout, voiceLayout, emaillayout;
	APNotify apNotify;
	Button playAudio;
	private MediaPlayer mediaPlayer;
	private String audioFile;
	TextView emailMsg, voiceMsg, textMsg;
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sendlayout, container, false);
		context = getActivity().getApplicationContext();
		textLayout = (RelativeLayout) view.findViewById(R.id.textmessageLayout);
		voiceLayout = (RelativeLayout) view.findViewById(R.id.voicemessageLayout);
		emaillayout = (RelativeLayout) view.findViewById(R.id.emailmessageLayout);
		textMsg = (TextView) view.findViewById(R.id.textMessage);
		voiceMsg = (TextView) view.findViewById(R.id.voiceText);
		emailMsg = (TextView) view.findViewById(R.id.emailMessage);
		// The engine starts asynchronously and reports to this fragment's onInit, whose body is
		// empty, so no ready state is recorded before speak is called.
		tts = new TextToSpeech(getActivity(), this);
		playAudio = (Button) view.findViewById(R.id.playAudio);
		playAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String type = NotificationList.getInstance().getVoiceTypeSelection();
				// A null selection is treated as "text", so by default the button speaks the
				// stored voice text.
				if (type == null) {
					type = "text";
				}
				if (type.equalsIgnoreCase("record")) {
					try {
						// Same fixed path that recordedMessage reads. Each click creates a new
						// MediaPlayer and replaces the field's reference to the previous one.
						audioFile = Environment.getExternalStorageDirectory().getAbsolutePath()
						      + "/myaudio.wav";
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(audioFile);
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (IOException e) {
						// A missing or unreadable file is only logged and nothing plays.
						Log.e("AUdio", "Could not open file " + audioFile + " for playback.", e);
					}
				}
				else if (type.equalsIgnoreCase("text")) {
					// APNotify is reloaded on every click so the latest saved voice text is
					// spoken; QUEUE_ADD appends to any speech in progress, so repeated clicks
					// queue up.
					apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(), Utility.getCurrentSchoolId(getActivity()));
					String text = apNotify.getVoiceMsg();
					tts.speak(text, TextToSpeech.QUEUE_ADD, null);
				}
			}
		});
		return view;
	}

	@Override
	public void onInit(int status) {

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * For "record", the text view is hidden and the button plays the file. For "voice", the button
	 * is disabled and labelled with the record ID, e.g. an ID of 42 shows "42". Any other type
	 * shows the TTS text and a "Play TTS" button. A null type leaves every view as it was.
	 */
	public void voiceMessageFilter(APNotify apNotify) {
		String type = NotificationList.getInstance().getVoiceTypeSelection();
		if (type != null) {
			if (type.equalsIgnoreCase("record")) {
				voiceMsg.setVisibility(View.GONE);
				playAudio.setVisibility(View.VISIBLE);
				playAudio.setEnabled(true);
				playAudio.setText("Play");
			}
			else if (type.equalsIgnoreCase("voice")) {
				playAudio.setEnabled(false);
				String recordId = NotificationList.getInstance().getRecordID();
				playAudio.setText(recordId);
				playAudio.setVisibility(View.VISIBLE);
				voiceMsg.setVisibility(View.GONE);
			}
			else {
				playAudio.setEnabled(true);
				playAudio.setText("Play TTS");
				playAudio.setVisibility(View.VISIBLE);
				voiceMsg.setVisibility(View.VISIBLE);
				voiceMsg.setText(apNotify.getVoiceMsg());
			}
		}

	}

	public static SendMsgFrag getInstance() {
		if (mInstance == null) {
			// The first call creates the instance and every later call returns that same object.
			mInstance = new SendMsgFrag();
		}
		return mInstance;
	}

	public String recordedMessage() {
		String recordedMsg = null;
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		filePath = filePath + "/myaudio.wav";
		File file = new File(filePath);
		try {
			FileInputStream audio = new FileInputStream(file);
			// The array is sized by available(), filled by one read call, then encoded with flag 0
			// (Base64.DEFAULT), which wraps the output into lines.
			byte[] audioData = new byte[audio.available()];
			audio.read(audioData);
			recordedMsg = Base64.encodeToString(audioData, 0);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Stays null when the file is missing or reading fails.
		return recordedMsg;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Re-enabled each time the fragment is shown; voiceMessageFilter then disables it
			// again for the "voice" type.
			playAudio.setEnabled(true);
			try {
				((Button) getActivity().findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
				((Button) getActivity().findViewById(R.id.btnNext)).setVisibility(View.GONE);
				((Button) getActivity().findViewById(R.id.btnSendMsg)).setVisibility(View.VISIBLE);
				apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(), Utility.getCurrentSchoolId(getActivity()));
				NotificationList notificationList = NotificationList.getInstance();
				if (notificationList.ismText()) {
					textLayout.setVisibility(View.VISIBLE);
				}
				else {
					textLayout.setVisibility(View.GONE);
				}
				// A non-empty message has doubled quotes collapsed, e.g. "it''s" becomes "it's";
				// an empty message leaves the previous text in the view.
				if (apNotify.getTextMsg().length() > 0) {
					String msg = apNotify.getTextMsg().replace("''", "'");
					textMsg.setText(msg);
				}

				voiceMessageFilter(apNotify);

				if (notificationList.ismVoice()) {
					voiceLayout.setVisibility(View.VISIBLE);
				}
				else {
					voiceLayout.setVisibility(View.GONE);
				}

				if (notificationList.ismEmail()) {
					emaillayout.setVisibility(View.VISIBLE);
				}
				else {
					emaillayout.setVisibility(View.GONE);
				}
				if (apNotify.getEmailMsg().length() > 0) {
					String msg = apNotify.getEmailMsg().replace("''", "'");
					emailMsg.setText(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
