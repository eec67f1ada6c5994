/*
 * Exposes JavaScript methods that show a password keypad over a WebView and report the result back
 * to the page. Each call parses a JSON settings string, inflates the keypad layout, configures a
 * PassGuardEdit and registers it in ThirtyPartInit.passMap under the given id. It then adds the
 * layout as a bottom window panel on the UI thread. The confirm, cancel and hide actions stop or
 * remove the keypad and call the page's named callback with a pipe-separated string, where "||||"
 * means four empty fields. The fields hold the views of the most recent keypad, and a new call is
 * ignored while that keypad is showing.
 */
package cn.com.zalterio;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.cmbc.passguard.PassGuardEdit;
import cn.cmbc.passguard.doAction;

public class SysClientJsImpl {

	private Activity activity;
	private WebView webView;

	/**
	 * The editor and its inflated root view are replaced on every call that passes the showing
	 * check, and the listeners below read these fields, not locals.
	 */
	private PassGuardEdit editTextpassword1;
	private LayoutInflater factory;
	private View jianpanview;

	public SysClientJsImpl(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	// 英文数字混合键盘
	@JavascriptInterface
	public void initCompleteKeyboard(String data) {
		// Style 0 is the full keyboard, because only style 1 turns on the number pad.
		showSecurityKeyboard(data, 0);
	}

	// 数字键盘
	@JavascriptInterface
	public void initNumberKeyboard(String data) {
		showSecurityKeyboard(data, 1);
	}

	/**
	 * Expects data to be a JSON object with the keys randomNumber, min, max, errorMsg, nullMsg,
	 * nullType, state, callback, id and signature; a missing key reads as an empty string through
	 * MyJsonObject.
	 */
	public void showSecurityKeyboard(String data, int inputStyle) {

		// 当正在显示键盘时不再处理其他数据
		if (editTextpassword1 != null && editTextpassword1.isKeyBoardShowing()) {
			// Returning here sends no callback for the ignored request.
			return;
		}

		factory = LayoutInflater.from(activity);
		// The view is inflated with no parent, because showPWdPadView1 attaches it directly
		// through WindowManager.
		jianpanview = factory.inflate(MResource.getIdByName(activity,
				"layout", "password_keypad"), null);
		editTextpassword1 = jianpanview
				.findViewById(MResource.getIdByName(activity, "id",
						"editTextpassword"));

		// min and max build the match pattern, so min 6 and max 8 give [0-9a-zA-Z]{6,8}. A missing
		// min becomes "", parseInt throws, and the catch below still tries to send "||||" to the
		// callback.
		try {
			// 解析字符串
			MyJsonObject data1 = new MyJsonObject(data);
			// 随机因子
			String randomNumber = data1.getString("randomNumber");
			// 最小输入长度
			String min = data1.getString("min");
			// 最大输入长度
			String max = data1.getString("max");
			// 长度检查错误信息
			final String errorMsg = data1.getString("errorMsg");
			// 为空检查错误信息
			final String nullMsg = data1.getString("nullMsg");
			// 判断是否需要为空检测
			final String nullType = data1.getString("nullType");
			// 公钥信息
			String publicKey = data1.getString("state");
			// 回调函数
			final String callBack = data1.getString("callback");
			// 控件ID
			final String id = data1.getString("id");
			// 签名信息
			String signature = data1.getString("signature");

			// 加密密码
			editTextpassword1.setEncrypt(true);
			// 是否开启点击按钮动画
			editTextpassword1.setButtonPress(true);

			// 最小长度
			int minlength = Integer.parseInt(min);
			// 最大长度
			int maxlength = Integer.parseInt(max);
			// 设置最大长度
			editTextpassword1.setMaxLength(maxlength);
			// 接收数据的正则表达式
			editTextpassword1.setInputRegex("[0-9a-zA-Z]");
			// 输入完毕之后检验密码的正则表达式
			editTextpassword1.setMatchRegex("[0-9a-zA-Z]{" + minlength + ","
					+ maxlength + "}");

			// 数字键盘
			if (inputStyle == 1) {
				editTextpassword1.useNumberPad(true);
			}

			// 随机因子
			editTextpassword1.setCipherKey(randomNumber);

			// 公钥
			if (!publicKey.equals("") && publicKey != null) {
				// The public key and signature are set only when state is not empty.
				editTextpassword1.setPublicKey(0, publicKey, signature);
			}

			// 初始化键盘
			editTextpassword1.initPassGuardKeyBoard();

			// 保存控件对应关系
			if (isNotEmpty(id)) {
				// An empty id skips registration, so that editor cannot be found in passMap later;
				// a repeated id replaces the earlier editor.
				ThirtyPartInit.passMap.put(id, editTextpassword1);
			}

			// 确保请求焦点
			editTextpassword1.setFocusable(true);

			// 密码区域布局
			final LinearLayout layout_pass = jianpanview
					.findViewById(MResource.getIdByName(activity,
							"id", "layout_pass"));

			// 键盘上方按钮栏
			LinearLayout jianpan = jianpanview
					.findViewById(MResource.getIdByName(activity,
							"id", "jianpan"));

			int height = editTextpassword1.getKeyBoardHeight();

			// 重新设置大小
			ViewGroup.LayoutParams params = layout_pass
					.getLayoutParams();
			ViewGroup.LayoutParams params2 = jianpan
					.getLayoutParams();
			final int jianpanHeight = params2.height;
			// The password area is sized to the keyboard height plus the button bar height plus
			// 10, so a keyboard of 600 with a bar of 80 gives 690.
			params.height = height + jianpanHeight + 10;

			// 在UI线程应用新的布局参数
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Posted to the UI thread because @JavascriptInterface methods are invoked on
					// a WebView background thread.
					layout_pass.setLayoutParams(params);
				}
			});

			// 添加确认事件
			Button queding = jianpanview
					.findViewById(MResource.getIdByName(activity,
							"id", "queding"));

			queding.setOnClickListener(new View.OnClickListener() {
				// Confirm checks empty input first, then the match pattern; each failure clears
				// the entry, stops the keyboard, shows its own message and sends "||||".
				public void onClick(View v) {

					// 清除焦点
					editTextpassword1.clearFocus();
					editTextpassword1.getOutput3();

					// Assigned once on each branch so that the posted Runnable can capture it as
					// final.
					final String callBackStr;

					// 为空检验
					if (editTextpassword1.getOutput3() <= 0) { // 必输项为空
						editTextpassword1.clear(); // 清空输入的密码
						editTextpassword1.StopPassGuardKeyBoard();
						Toast.makeText(activity, nullMsg, Toast.LENGTH_LONG)
								.show();

						// 根据结果回调页面
						callBackStr = "||||";
						activity.runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl("javascript:" + callBack + "('"
										+ callBackStr + "')");
							}
						});

					} else if (!editTextpassword1.checkMatch()) { // 长度检测失败

						editTextpassword1.clear(); // 清空输入的密码
						editTextpassword1.StopPassGuardKeyBoard();
						Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG)
								.show();
						// 根据结果回调页面
						callBackStr = "||||";
						activity.runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl("javascript:" + callBack + "('"
										+ callBackStr + "')");
							}
						});

					} else {
						// 回调
						editTextpassword1.StopPassGuardKeyBoard();
						String passoutput1 = editTextpassword1.getOutput1();

						int[] passLevel = editTextpassword1.getPassLevel();
						// Success sends five fields: the getOutput1 value, id, the getOutput3
						// value that the empty check required to be above zero, the first password
						// level entry and nullType, for example X|pwd1|8|2|1.
						callBackStr = passoutput1
								+ "|"
								+ id
								+ "|"
								+ Integer.toString(editTextpassword1
										.getOutput3()) + "|" + passLevel[0]
								+ "|" + nullType;

						// 根据结果回调页面
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// The callback name and payload are placed in a javascript: URL,
								// with the payload in single quotes, so the page receives one
								// string argument.
								webView.loadUrl("javascript:" + callBack + "('"
										+ callBackStr + "')");
							}
						});
					}
				}
			});

			// 添加取消事件
			Button quxiao = jianpanview
					.findViewById(MResource.getIdByName(activity,
							"id", "quxiao"));
			quxiao.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel stops the keyboard and reports empty fields without calling clear on
					// the editor.
					editTextpassword1.StopPassGuardKeyBoard();
					// 根据结果回调页面
					final String callBackStr = "||||";
					activity.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:" + callBack + "('"
									+ callBackStr + "')");
						}
					});
				}
			});

			// 隐藏键盘时回调
			editTextpassword1.setKeyBoardHideAction(new doAction() {
				// Runs when the keyboard hides: it hides the panel, stops the keyboard and removes
				// the view from the WindowManager that showPWdPadView1 added it to.
				public void doActionFunction() {
					jianpanview.setVisibility(View.GONE);
					editTextpassword1.StopPassGuardKeyBoard();
					((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).removeView(jianpanview);
				}
			});

			// Showing happens last, after every listener and the hide action are attached.
			showPWdPadView1();
		} catch (Exception e1) {
			try {
				// The data is parsed again only to recover the callback name; if that also fails,
				// the page gets no callback.
				final String callBack = new MyJsonObject(data).getString("callback");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:" + callBack + "('||||')");
					}
				});
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * 显示密码键盘
	 */
	private void showPWdPadView1() {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Starts the keyboard, then adds the view as a full-size application panel at the
				// bottom; FLAG_NOT_FOCUSABLE leaves key focus with the window below.
				editTextpassword1.StartPassGuardKeyBoard();

				try {
					WindowManager windowmanager = (WindowManager) activity
							.getSystemService(Context.WINDOW_SERVICE);
					WindowManager.LayoutParams layoutparams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.RGBA_8888);
					layoutparams.gravity = Gravity.BOTTOM;

					if (jianpanview.getVisibility() == View.GONE) {
						jianpanview.setVisibility(View.VISIBLE);
					}
					// Any addView error is swallowed, so a failure shows no panel and sends no
					// callback.
					windowmanager.addView(jianpanview, layoutparams);
				} catch (Exception exception) {
				}
			}
		});

	}

	/**
	 * Only the exact empty string counts as empty.
	 */
	private boolean isNotEmpty(String str) {
		return !str.equals("");
	}
}
