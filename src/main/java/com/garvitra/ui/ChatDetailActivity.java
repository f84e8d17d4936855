/*
 * Chat screen whose working behaviour is showing and hiding two voice panels together.
 * voice_comeout toggles them, touching the text box hides them, and voicePanelsShown tracks their
 * state so the next toggle knows which way to go.
 */
package com.garvitra.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class ChatDetailActivity extends NavigationActivity{

	private RelativeLayout bigRecordLayout;
	private RelativeLayout tvRelativeLayout;
	private Button voiceButton;
	private EditText editText;
	/**
	 * Must match the panels' visibility; every place that changes the panels also sets this flag.
	 */
	private boolean voicePanelsShown=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chat_detail);
	
		bigRecordLayout = findViewById(R.id.big_record_item);
		tvRelativeLayout = findViewById(R.id.tvVoicefather);	
		editText = findViewById(R.id.edit_chatmsg);

		voiceButton = findViewById(R.id.btn_voice_big);

		voiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the button's normal press and
				// click handling still run.
				return false;
			}
		});

		// Both voice panels start hidden, matching voicePanelsShown being false.
		bigRecordLayout.setVisibility(View.GONE);
		tvRelativeLayout.setVisibility(View.GONE);

		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text box hides both panels, and the next voice_comeout call shows
				// them again.
				bigRecordLayout.setVisibility(View.GONE);
				tvRelativeLayout.setVisibility(View.GONE);
				voicePanelsShown = false;
				// Returning false lets the EditText still take focus and handle the touch itself.
				return false;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		
		setNavigationBackground(R.color.nor_blue);
		setTitle("聊天");
	}
	
	/**
	 * Each call flips both voice panels together and records it in voicePanelsShown.
	 */
	public void voice_comeout(View v) {
		if (!voicePanelsShown) {
			bigRecordLayout.setVisibility(View.VISIBLE);
			tvRelativeLayout.setVisibility(View.VISIBLE);
			voicePanelsShown = true;
		} else {
			bigRecordLayout.setVisibility(View.GONE);
			tvRelativeLayout.setVisibility(View.GONE);
			voicePanelsShown = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	public void send_message(View v) {

	}

	public void send_more(View v) {
		
	}
	
}
