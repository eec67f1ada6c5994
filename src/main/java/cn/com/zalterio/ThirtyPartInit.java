/*
 * Holds a shared instance that registers SysClientJsImpl on a WebView under the JavaScript name
 * SysClientJs, plus a static map from page-supplied ids to the keypad editors that object shows.
 */
package cn.com.zalterio;

import android.app.Activity;
import android.webkit.WebView;

import cn.cmbc.passguard.PassGuardEdit;

import java.util.HashMap;
import java.util.Map;

public class ThirtyPartInit {

	private static ThirtyPartInit thirtyPart = new ThirtyPartInit();
	private SysClientJsImpl scji;

	private ThirtyPartInit() {

	}

	public static Map<String, PassGuardEdit> passMap = new HashMap<String, PassGuardEdit>();

	public static ThirtyPartInit getInstance() {
		if (thirtyPart == null) {
			return new ThirtyPartInit();
		}
		return thirtyPart;
	}
	
	/**
	 * 清空保存的密码控件
	 */
	public static void cleanPass(){
		// Removes every registered editor; a keypad is added back the next time it is shown with
		// an id.
		passMap.clear();
	}

	public void initThirtyPartMethord(Activity activity, WebView webView) {
		// 注册键盘需要的js接口
		scji = new SysClientJsImpl(activity, webView);
		// Pages reach initCompleteKeyboard and initNumberKeyboard through this name.
		webView.addJavascriptInterface(scji, "SysClientJs");
	}

}
