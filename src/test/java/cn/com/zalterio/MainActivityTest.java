/*
 * Runs MainActivity under Robolectric and checks the password keyboard that the page reaches
 * through the bridge the WebView exposes as SysClientJs. Each test starts from an emptied
 * ThirtyPartInit.passMap and a fresh activity, hands page JSON to a keyboard method on the bridge,
 * idles the main looper so posted UI work runs, then clicks keys found by their labels across all
 * open windows. Answers are read from the last javascript: URL the WebView loaded, which names the
 * callback and carries a pipe-separated result, along with toasts and the field's own state.
 */
package cn.com.zalterio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;

import cn.cmbc.passguard.PassGuardEdit;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Left without its closing brace so each test can append more keys or just "}"; the tests also
	 * use replace("6", "x") and replace("pwd", "other") to change min and id, which works because
	 * those strings occur only in those values.
	 */
	private static final String PAGE = "{\"randomNumber\":\"r9\",\"min\":\"6\",\"max\":\"8\",\"errorMsg\":\"too short\","
			+ "\"nullMsg\":\"empty\",\"callback\":\"done\",\"id\":\"pwd\",\"signature\":\"sig\"";
	private WebView webView;
	private SysClientJsImpl page;

	@Before
	public void start() {
		// passMap is reached through the class, so fields kept from an earlier test would still be
		// there without this reset.
		ThirtyPartInit.cleanPass();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity makes the WebView its content view, so it is the first child of the content
		// frame.
		webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Looks the bridge up by the name it is registered under; the cast fails if another type
		// was registered.
		page = (SysClientJsImpl) shadowOf(webView).getJavascriptInterface("SysClientJs");
	}

	/**
	 * Reads the field back under "pwd", so this only suits JSON whose id is pwd; the looper is
	 * idled first so the field exists and the keyboard is up before it is returned.
	 */
	private PassGuardEdit open(String json) {
		page.initCompleteKeyboard(json);
		shadowOf(Looper.getMainLooper()).idle();
		return ThirtyPartInit.passMap.get("pwd");
	}

	/**
	 * Searches every window's views because the keys may live in a separate window; the text
	 * search is a loose match, so the exact equals check keeps "q" from matching "Q", and isShown
	 * skips hidden keys; null means no visible key has that label.
	 */
	private Button key(String label) {
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			ArrayList<View> found = new ArrayList<View>();
			window.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
			for (View view : found) {
				if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(label)) {
					return (Button) view;
				}
			}
		}
		return null;
	}

	/**
	 * Labels are separated by single spaces; a label with no visible key makes key return null and
	 * performClick throw. The looper is idled once after all clicks.
	 */
	private void type(String labels) {
		for (String label : labels.split(" ")) {
			key(label).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Expects the keys hidden, the field's window gone from the window list, and the page callback
	 * done called with exactly this result.
	 */
	private void assertClosedWith(PassGuardEdit field, String result) {
		assertFalse(field.isKeyBoardShowing());
		assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(field.getRootView()));
		assertEquals("javascript:done('" + result + "')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void startRegistersTheBridgeOnAScriptedWebView() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertNotNull(page);
	}

	@Test
	public void completeKeyboardShowsTheFullKeysUnderTheBar() {
		PassGuardEdit field = open(PAGE + "}");
		assertTrue(field.isKeyBoardShowing());
		assertTrue(field.isShown());
		assertNotNull(key("q"));
		assertNotNull(key("7"));
	}

	@Test
	public void numberKeyboardShowsDigitsOnly() {
		page.initNumberKeyboard(PAGE + "}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ThirtyPartInit.passMap.get("pwd").isShown());
		assertNotNull(key("7"));
		assertNull(key("q"));
	}

	@Test
	public void confirmSendsTheEncryptedPassword() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String state = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
		PassGuardEdit field = open(PAGE + ",\"nullType\":\"1\",\"state\":\"" + state + "\"}");
		// Traces to "aBc123": a, shift to capitals, B, shift back, c, then 1 2 3 4, and backspace
		// removes the 4.
		type("a ⇧ B ⇧ c 1 2 3 4 ⌫");
		type("确定");
		// Takes the text between the first pair of quotes in done('...') and splits it at the
		// pipes.
		String[] result = shadowOf(webView).getLastLoadedUrl().split("'")[1].split("\\|");
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// The plaintext expected is the typed text followed by the page's randomNumber, r9.
		assertEquals("aBc123r9", new String(cipher.doFinal(Base64.decode(result[0], Base64.DEFAULT)), "UTF-8"));
		// After the ciphertext come the id, the length 6, and level 3, since the text holds a
		// digit, a lower-case letter and an upper-case letter.
		assertClosedWith(field, result[0] + "|pwd|6|3|1");
	}

	@Test
	public void confirmWithNothingTypedSaysNullMsg() {
		PassGuardEdit field = open(PAGE + "}");
		type("确定");
		assertEquals("empty", ShadowToast.getTextOfLatestToast());
		assertClosedWith(field, "||||");
	}

	@Test
	public void confirmTooShortSaysErrorMsgAndClears() {
		PassGuardEdit field = open(PAGE + "}");
		type("a 1 b");
		type("确定");
		assertEquals("too short", ShadowToast.getTextOfLatestToast());
		assertEquals("", field.getText().toString());
		assertClosedWith(field, "||||");
	}

	@Test
	public void cancelClosesWithEmptyResult() {
		PassGuardEdit field = open(PAGE + "}");
		type("取消");
		assertClosedWith(field, "||||");
	}

	@Test
	public void unreadableLengthAnswersEmpty() {
		// With min unreadable as a number, the empty answer is expected at once, before any key is
		// pressed.
		open(PAGE.replace("6", "x") + "}");
		assertEquals("javascript:done('||||')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void callWhileKeysShowIsIgnored() {
		PassGuardEdit field = open(PAGE + "}");
		page.initNumberKeyboard(PAGE.replace("pwd", "other") + "}");
		assertNull(ThirtyPartInit.passMap.get("other"));
		assertTrue(field.isKeyBoardShowing());
	}

	@Test
	public void passMapKeepsEachFieldUnderItsId() {
		PassGuardEdit first = open(PAGE + "}");
		type("取消");
		page.initCompleteKeyboard(PAGE.replace("pwd", "other") + "}");
		assertNotSame(first, ThirtyPartInit.passMap.get("other"));
		assertEquals(first, ThirtyPartInit.passMap.get("pwd"));
		ThirtyPartInit.cleanPass();
		assertTrue(ThirtyPartInit.passMap.isEmpty());
	}

	@Test
	public void missingJsonKeysAnswerEmpty() throws Exception {
		MyJsonObject json = new MyJsonObject(PAGE + "}");
		assertEquals("", json.getString("state"));
		assertEquals(0, json.getJSONObject("state").length());
		assertEquals(0, json.getJSONArray("state").length());
	}
}
