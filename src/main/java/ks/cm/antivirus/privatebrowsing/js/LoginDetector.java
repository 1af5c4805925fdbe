/*
 * Finds login forms in the shown page and reports them, and login submissions, to password-saving
 * tasks. A DomChangedEvent schedules detectLoginForm after a 200 ms debounce. The injected script
 * stores the found form in window.results and calls back onLoginFormDetected and setCaptchaStatus;
 * on submit or Enter it also calls onLoginButtonClicked, all through the interface registered
 * under getName(). Those callbacks post to the main looper, drop reports whose origin no longer
 * matches the shown page, and start OnLoginFormDetectedTask or SavePasswordPromptTask.
 * fillUsername and fillPassword write into the inputs held in window.results, so they depend on an
 * earlier successful detection on that page.
 */
package ks.cm.antivirus.privatebrowsing.js;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import com.drarivik.browser.MainController;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.debug.DebugLog;
import ks.cm.antivirus.privatebrowsing.event.DomChangedEvent;
import ks.cm.antivirus.privatebrowsing.event.JsEvent;
import ks.cm.antivirus.privatebrowsing.password.OnLoginFormDetectedTask;
import ks.cm.antivirus.privatebrowsing.password.SavePasswordPromptTask;

public class LoginDetector extends JsHandler {
    /**
     * Shared by all instances, so it holds whatever the most recent detection in any WebView
     * reported.
     */
    public static boolean captchaPresent = false;

    /**
     * JSONObject.quote turns username into a double-quoted JS string literal with quotes and
     * backslashes escaped, so a value a"b is written as "a\"b" and cannot end the literal early.
     */
    public static void fillUsername(final WebView view, final String username) {
        String script = "javascript:";
        script += "(function() {";
        if(DebugLog.enabled) {
            script += "console.log(\"fillUsername\");";
        }
        script += "if (window.results !== null) {";
        script += "window.results.usernameInput.value = " + JSONObject.quote(username) + ";";
        script += "}";
        script += "}());";
        JsEngine.loadUrl(view, script);
    }
    /**
     * Same as fillUsername, but writes into the password input found by detection.
     */
    public static void fillPassword(final WebView view, final String password) {
        String script = "javascript:";
        script += "(function() {";
        if(DebugLog.enabled) {
            script += "console.log(\"fillPassword\");";
        }
        script += "if (window.results !== null) {";
        script += "window.results.passwordInput.value = " + JSONObject.quote(password) + ";";
        script += "}";
        script += "}());";
        JsEngine.loadUrl(view, script);
    }
    public static boolean isCaptchaPresent() {
        return captchaPresent;
    }

    // Injects a script that looks for a visible login form and reports it,
    // and its submission, back through the JS interface named jsName.
    private static void detectLoginForm(final WebView view, final String jsName) {
        String script = "javascript:";
        script += "(function() {";
        // offsetParent is null for elements that are not rendered, such as those under
        // display:none, and also for fixed-position elements, which therefore count as hidden.
        script += "function isHidden(el) {";
        script += "return (el.offsetParent === null);";
        script += "}";
        // Scans forms in document order and returns the first visible one that has a visible
        // password input, a visible submit control and a visible email or text input. It returns
        // null when none qualifies, including when the page has no forms.
        script += "function getElementsInForms(forms) {";
        script += "for (var i = 0; i < forms.length; i++) {";
        script += "var form = forms[i];";

        script += "if (isHidden(form) === false) {";

        script += "var passwordInput = getPasswordInputInForm(form);";
        script += "if (passwordInput === null) {";
        script += "continue;";
        script += "}";

        // An input of type submit or button is preferred; the first visible button element is only
        // a fallback.
        script += "var submitButton = getSubmitInputButton(form);";
        script += "if (submitButton === null) {";
        script += "submitButton = getSubmitButton(form);";
        script += "}";
        script += "if (submitButton === null) {";
        script += "continue;";
        script += "}";
        // Written before the username check, so a form that then fails that check still leaves its
        // controls here. When a form is returned, this and the captcha global hold that form's
        // values, because it was the last to write them.
        script += "window.cm_private_browsing_global_submit_button = submitButton;";


        script += "var catchaInput = getCaptchaInputInForm(form);";
        script += "window.cm_private_browsing_global_catcha = catchaInput;";
        script += "var usernameInput = getUsernameInputInForm(form);";
        script += "if (usernameInput !== null && passwordInput !== null && submitButton !== null) {";
        script += "return {";
        script += "form: form,";
        script += "submitButton: submitButton,";
        script += "usernameInput: usernameInput,";
        script += "passwordInput: passwordInput";
        script += "};";
        script += "}";
        script += "}";
        script += "}";
        script += "return null;";
        script += "}";

        // Takes the first visible input whose type attribute is email or text in any letter case.
        // An input with no type attribute is not matched, even though browsers render it as text.
        script += "function getUsernameInputInForm(form) {";
        script += "var inputs = form.getElementsByTagName(\"input\");";
        script += "for (var i = 0; i < inputs.length; i++) {";
        script += "var input = inputs[i];";
        script += "var attr = input.getAttribute(\"type\");";
        script += "if (attr !== null && (attr.toLowerCase() === \"email\" || attr.toLowerCase() === \"text\")) {";
        script += "if (isHidden(input) === false) {";
        if(DebugLog.enabled) {
            script += "console.log(\"Username input detected\");";
        }
        script += "return input;";
        script += "}";
        script += "}";
        script += "}";
        script += "return null;";
        script += "}";

        // First visible input whose type attribute is password, compared case-insensitively.
        script += "function getPasswordInputInForm(form) {";
        script += "var inputs = form.getElementsByTagName(\"input\");";
        script += "for (var i = 0; i < inputs.length; i++) {";
        script += "var input = inputs[i];";
        script += "var attr = input.getAttribute(\"type\");";
        script += "if (attr !== null && attr.toLowerCase() === \"password\") {";
        script += "if (isHidden(input) === false) {";
        if(DebugLog.enabled) {
            script += "console.log(\"Password input detected\");";
        }
        script += "return input;";
        script += "}";
        script += "}";
        script += "}";
        script += "return null;";
        script += "}";



        // Matches by id, case-insensitively, against auth-captcha-guess rather than by type, so
        // captcha fields under other ids are not seen.
        script += "function getCaptchaInputInForm(form) {";
        script += "var inputs = form.getElementsByTagName(\"input\");";
        script += "for (var i = 0; i < inputs.length; i++) {";
        script += "var input = inputs[i];";
        script += "var attr = input.getAttribute(\"id\");";
        script += "if (attr !== null && attr.toLowerCase() === \"auth-captcha-guess\") {";
        script += "if (isHidden(input) === false) {";
        if(DebugLog.enabled) {
            script += "console.log(\"captcha input detected\");";
        }
        script += "return input;";
        script += "}";
        script += "}";
        script += "}";
        script += "return null;";
        script += "}";


        // Accepts any visible button element whatever its type attribute, so a type=reset button
        // can be chosen.
        script += "function getSubmitButton(form) {";
        script += "var buttons = form.getElementsByTagName(\"button\");";
        script += "for (var  i = 0; i < buttons.length; i++) {";
        script += "var button = buttons[i];";
        script += "if (isHidden(button) === false) {";
        if(DebugLog.enabled) {
            script += "console.log(\"button Submit button detected\");";
        }
        script += "return button;";
        script += "}";
        script += "}";
        script += "return null;";
        script += "}";

        // Takes visible inputs of type submit and also of type button.
        script += "function getSubmitInputButton(form) {";
        script += "var buttons = form.getElementsByTagName(\"input\");";
        script += "for (var  i = 0; i < buttons.length; i++) {";
        script += "var button = buttons[i];";
        script += "var attr = button.getAttribute(\"type\");";
        script += "if (attr != null && (attr.toLowerCase() === \"submit\" || attr.toLowerCase() === \"button\")) {";
        script += "if (isHidden(button) === false) {";
        if(DebugLog.enabled) {
            script += "console.log(\"input Submit button detected\");";
        }
        script += "return button;";
        script += "}";
        script += "}";
        script += "}";
        script += "return null;";
        script += "}";

        // Installed on document, so it fires for clicks anywhere in the page, not only on the
        // detected submit control. event.target is the innermost clicked element, so a click on a
        // span inside a button is not reported.
        script += "function onSubmitButtonClicked(event) {";
        if(DebugLog.enabled) {
            script += "console.log(\"submit button clicked\");";
        }
        script += "var fa = event.target;";
        script += "if (fa != null) {";

        script += "var isButton = (fa.tagName.toLowerCase() === \"button\");";
        script += "if (isButton) {";
        if(DebugLog.enabled) {
            script += "console.log(\"submit button clicked isButton\");";
        }
        script += "pressSubmit();";
        script += "return;";
        script += "}";

        // For inputs, the type property is compared, not the attribute.
        script += "var hasAttr = (fa.type != null);";
        script += "var isInput = (fa.tagName.toLowerCase() === \"input\" && hasAttr && (fa.type.toLowerCase() === \"submit\" || fa.type.toLowerCase() === \"button\"));";
        script += "if (isInput) {";
        if(DebugLog.enabled) {
            script += "console.log(\"submit button clicked isButton\");";
        }
        script += "pressSubmit();";
        script += "}";
        script += "}";
        script += "}";

        // keyCode 13 is Enter, which lets a user submit from the password field without clicking.
        script += "function onPasswordInputKeyPressed(event) {";
        script += "var key = event.keyCode;";
        if(DebugLog.enabled) {
            script += "console.log(\"password input key pressed, key= \"+key);";
        }
        script += "if (key === 13) {";
        script += "pressSubmit();";
        script += "}";
        script += "}";
        // Reads the field values at submission time from window.results, which a later injection
        // may have replaced with another form's inputs. It passes the page URL so the Java side
        // can check the origin.
        script += "function pressSubmit() {";
        script += "var username = null;";
        script += "if (results.usernameInput !== null) {";
        if(DebugLog.enabled) {
            script += "console.log(\"Press Submit user--\"+username);";
        }
        script += "username = results.usernameInput.value";
        script += "}";
        script += "var password = null;";
        script += "if (results.passwordInput !== null) {";
        if(DebugLog.enabled) {
            script += "console.log(\"Press Submit password--\"+password);";
        }
        script += "password = results.passwordInput.value";
        script += "}";
        script += "var url = window.location.href;";
        script += jsName + ".onLoginButtonClicked(url, username, password);";
        script += "}";
        if(DebugLog.enabled) {
            script += "console.log(\"Form detector executed\");";
        }
        // Each injection overwrites window.results. When it is null, no callback is made and no
        // listener changes below.
        script += "window.results = getElementsInForms(document.getElementsByTagName(\"form\"));";
        script += "if (window.results !== null) {";
        if(DebugLog.enabled) {
            script += "console.log(\"Check captcha exist or not\");";
        }
        // Reset to false first, so a form without a captcha clears a value left by an earlier
        // detection.
        script += jsName + ".setCaptchaStatus(false);";
        script += "if (window.cm_private_browsing_global_catcha != null) {";
        if(DebugLog.enabled) {
            script += "console.log(\"has captcha\");";
        }
        script += jsName + ".setCaptchaStatus(true);";
        script += "}";
        script += "var url = window.location.href;";
        if(DebugLog.enabled) {
            script += "console.log(\"found input form, url= \"+url);";
        }
        // Sent on every successful detection, so a page whose DOM keeps changing reports
        // repeatedly, at most once per debounce window.
        script += jsName + ".onLoginFormDetected(url);";

        // Listeners are registered only when a form was found.
        // Listeners from an earlier injection are removed first, so each submit reports only once.
        script += "if (window.cm_private_browsing_global_click_listener) {";
        script += "document.removeEventListener(\"click\", window.cm_private_browsing_global_click_listener, false);";
        script += "}";
        script += "window.cm_private_browsing_global_click_listener = onSubmitButtonClicked;";
        script += "document.addEventListener(\"click\", onSubmitButtonClicked, false);";
        script += "if (window.cm_private_browsing_global_key_input) {";
        script += "window.cm_private_browsing_global_key_input.removeEventListener(\"keypress\", window.cm_private_browsing_global_key_listener);";
        script += "}";
        // The input and its listener are saved together so the next injection can detach exactly
        // this pair.
        script += "window.cm_private_browsing_global_key_input = results.passwordInput;";
        script += "window.cm_private_browsing_global_key_listener = onPasswordInputKeyPressed;";
        script += "results.passwordInput.addEventListener(\"keypress\", onPasswordInputKeyPressed);";
        script += "}";
        script += "}());";
        JsEngine.loadUrl(view, script);
    }
    /**
     * Bound to the main looper so detection runs on the thread that WebView calls require.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The detection that is scheduled but has not run yet; each DOM change replaces it.
     */
    private DetectScriptRunner pendingTask;

    protected LoginDetector(final MainController c, final String name) {
        super(c, name);
    }

    void notifyLoginFormDetected(final String schemePlusHost) {
        if(DebugLog.enabled) {
            DebugLog.log("LoginJS", "onLoginFormDetected, schemePlusHost= " + schemePlusHost);
        }
        new OnLoginFormDetectedTask(controller).execute(schemePlusHost);
    }

    /**
     * Drops the report unless origin, username and password are all non-empty; a null passed from
     * script counts as empty.
     */
    void notifyLoginButtonClicked(final String schemePlusHost, final String username, final String password) {
        if(DebugLog.enabled) {
            DebugLog.log("LoginJS", "onLoginButtonClicked, schemePlusHost= " + schemePlusHost);
        }
        if(!TextUtils.isEmpty(schemePlusHost) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            new SavePasswordPromptTask().execute(new String[]{schemePlusHost, username, password});
        }
    }

    /**
     * Does nothing; this handler acts on DomChangedEvent through onEventMainThread below.
     */
    @Override
    void handle(final JsEvent event) {
    }
    /**
     * Debounces DOM changes: each event cancels the pending run and schedules a new one 200 ms
     * later. Changes at 0, 100 and 150 ms therefore lead to one detection at 350 ms. When no
     * WebView is shown, nothing is scheduled, but an earlier pending run is still cancelled.
     */
    public void onEventMainThread(final DomChangedEvent event){
        if(DebugLog.enabled) {
            DebugLog.log("LoginJS", "OnDOMSubtreeModified webview:" + controller.getWebView());
        }
        if(pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        final WebView view = controller.getWebView();
        if(view != null) {
            // The second argument is the JS interface name, which detectLoginForm embeds as the
            // callback object.
            pendingTask = new DetectScriptRunner(view, getName());
            handler.postDelayed(pendingTask, 200);
        }
    }

    /**
     * Called from page script on a WebView background thread. Nothing is reported in incognito or
     * when the save-password setting index is 2. The origin is computed here, but the comparison
     * with the shown page waits for the main thread, because WebView.getUrl must be called there.
     */
    @JavascriptInterface
    public void onLoginButtonClicked(final String url, final String username, final String password) {
        if(!MultiWindowController.isIncognito() && PrefSettingsModel.getInstance().getSavePasswordIndex() != 2) {
            final Uri uri = Uri.parse(url);
            final String schemePlusHost = uri.getScheme() + "://" + uri.getHost();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Drops reports from a page that is no longer shown, and also when
                    // currentSchemePlusHost returns null.
                    if(!schemePlusHost.equals(currentSchemePlusHost())) {
                        return;
                    }
                    if(DebugLog.enabled) {
                        DebugLog.log("LoginJS", "onLoginButtonClicked--schemePlusHost=" + schemePlusHost);
                    }
                    notifyLoginButtonClicked(schemePlusHost, username, password);
                }
            });
        }
    }

    /**
     * Same thread hand-off and origin check as onLoginButtonClicked, but only the incognito check
     * applies.
     */
    @JavascriptInterface
    public void onLoginFormDetected(final String url) {
        if(!MultiWindowController.isIncognito()) {
            final Uri uri = Uri.parse(url);
            final String schemePlusHost = uri.getScheme() + "://" + uri.getHost();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(!schemePlusHost.equals(currentSchemePlusHost())) {
                        return;
                    }
                    notifyLoginFormDetected(schemePlusHost);
                }
            });
        }
    }

    // Must be called on the main thread; returns the origin of the page shown in the WebView.
    private String currentSchemePlusHost() {
        final WebView view = controller.getWebView();
        if(view == null) {
            return null;
        }
        final String current = view.getUrl();
        if(TextUtils.isEmpty(current)) {
            return null;
        }
        final Uri uri = Uri.parse(current);
        return uri.getScheme() + "://" + uri.getHost();
    }

    /**
     * Called once or twice per successful detection: first with false, then with true when a
     * captcha input was found.
     */
    @JavascriptInterface
    public void setCaptchaStatus(final boolean captcha) {
        captchaPresent = captcha;
    }
    /**
     * Runs detectLoginForm when the debounce delay expires. The field named script holds the JS
     * interface name, not script text.
     */
    public static class DetectScriptRunner implements Runnable {
        private final WebView webView;
        private final String script;
        public DetectScriptRunner(final WebView webView, final String script) {
            this.webView = webView;
            this.script = script;
        }
        @Override
        public void run() {
            LoginDetector.detectLoginForm(webView, script);
        }
    }
}
