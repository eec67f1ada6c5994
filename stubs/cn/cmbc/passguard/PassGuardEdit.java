/*
 * Stand-in for the cn.cmbc.passguard security keyboard library, which no registry serves:
 * only the members that this app calls. The signature given to setPublicKey is kept unused,
 * as it can't be checked without its signer's key.
 */
package cn.cmbc.passguard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PassGuardEdit extends EditText {

	private boolean encrypt, numberPad, showRequested;
	private int maxLength = Integer.MAX_VALUE;
	private String inputRegex = ".", matchRegex = ".*", cipherKey = "";
	private PublicKey publicKey;
	private doAction hideAction;
	private LinearLayout panel;
	private PopupWindow keys;

	public PassGuardEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFilters(new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				StringBuilder kept = new StringBuilder();
				for (int i = start; i < end; i++) {
					String c = String.valueOf(source.charAt(i));
					if (c.matches(inputRegex) && dest.length() - (dend - dstart) + kept.length() < maxLength) {
						kept.append(c);
					}
				}
				return kept.length() == end - start ? null : kept;
			}
		} });
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public void setButtonPress(boolean press) {
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setInputRegex(String regex) {
		inputRegex = regex;
	}

	public void setMatchRegex(String regex) {
		matchRegex = regex;
	}

	public void useNumberPad(boolean numberPad) {
		this.numberPad = numberPad;
	}

	public void setCipherKey(String cipherKey) {
		this.cipherKey = cipherKey;
	}

	public void setPublicKey(int type, String key, String signature) throws GeneralSecurityException {
		publicKey = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
	}

	public void setKeyBoardHideAction(doAction action) {
		hideAction = action;
	}

	public void initPassGuardKeyBoard() {
		panel = new LinearLayout(getContext());
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.DKGRAY);
		final List<Button> letters = new ArrayList<Button>();
		String[] rows = numberPad ? new String[] { "123", "456", "789", "0" }
				: new String[] { "1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm" };
		for (int r = 0; r < rows.length; r++) {
			LinearLayout row = new LinearLayout(getContext());
			for (char c : rows[r].toCharArray()) {
				Button key = key(String.valueOf(c), row);
				key.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						getText().append(((Button) v).getText());
					}
				});
				if (Character.isLetter(c)) {
					letters.add(key);
				}
			}
			panel.addView(row);
		}
		LinearLayout last = (LinearLayout) panel.getChildAt(rows.length - 1);
		if (!numberPad) {
			key("⇧", last).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					for (Button letter : letters) {
						String c = letter.getText().toString();
						letter.setText(c.equals(c.toLowerCase()) ? c.toUpperCase() : c.toLowerCase());
					}
				}
			});
		}
		key("⌫", last).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int length = getText().length();
				if (length > 0) {
					getText().delete(length - 1, length);
				}
			}
		});
		keys = new PopupWindow(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private Button key(String label, LinearLayout row) {
		Button key = new Button(getContext());
		key.setText(label);
		key.setAllCaps(false);
		row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return key;
	}

	public int getKeyBoardHeight() {
		panel.measure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return panel.getMeasuredHeight();
	}

	public void StartPassGuardKeyBoard() {
		showRequested = true;
		if (isAttachedToWindow()) {
			showKeys();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (showRequested) {
			showKeys();
		}
	}

	private void showKeys() {
		showRequested = false;
		keys.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	public boolean isKeyBoardShowing() {
		return keys != null && keys.isShowing();
	}

	public void StopPassGuardKeyBoard() {
		showRequested = false;
		if (isKeyBoardShowing()) {
			keys.dismiss();
			if (hideAction != null) {
				hideAction.doActionFunction();
			}
		}
	}

	public int getOutput3() {
		return getText().length();
	}

	public boolean checkMatch() {
		return getText().toString().matches(matchRegex);
	}

	public void clear() {
		setText("");
	}

	public int[] getPassLevel() {
		int level = 0;
		for (String kind : new String[] { ".*[0-9].*", ".*[a-z].*", ".*[A-Z].*" }) {
			if (getText().toString().matches(kind)) {
				level++;
			}
		}
		return new int[] { level };
	}

	public String getOutput1() {
		if (!encrypt) {
			return getText().toString();
		}
		byte[] input = (getText().toString() + cipherKey).getBytes(StandardCharsets.UTF_8);
		try {
			Cipher cipher;
			if (publicKey != null) {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			} else {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(cipherKey.getBytes(StandardCharsets.UTF_8));
				cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
			}
			return Base64.encodeToString(cipher.doFinal(input), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
