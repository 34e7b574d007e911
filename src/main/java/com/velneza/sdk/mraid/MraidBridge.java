package com.velneza.sdk.mraid;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.velneza.sdk.common.AdState;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The bridge which talks to the embedded ad's JavaScript MRAID interface.
 *
 * <p>The bridge observes communication between an ad and the SDK, notifing interested parties when the SDK must take action.
 * The bridge also translates SDK events into MRAID JavaScript via notification methods.
 */
public class MraidBridge {
    /**
     * Every injectJavascript call uses this. A null WebView is not checked here, but the resulting
     * exception is caught and logged in injectJavascript.
     */
    private      WebView mWebView;
    /**
     * May be null. Every callback below is skipped when it is.
     */
    private MraidBridgeListener mListener;

    /**
     * This MRAID bridge requires a {@link WebView} instance to bind to and a component which receives
     * protocol-related notifications.
     *
     */
    public MraidBridge(WebView webView, MraidBridgeListener listener)
    {
        mWebView  = webView;
        mListener = listener;
    }
    /**
     * The interface in charge of incoming messages from the MRAID protocol.
     */
    public interface MraidBridgeListener {
        /**
         * Method called when the ad requests that a different URL be shown, instead of displaying the ad.
         */
        void onOpen(String url);

        /**
         * Method called when the ad requests that they be closed.
         */
        void onClose();

        /**
         * Method called when the ad has finished to play.
         * This specific method will let the SDK know that the video has finished its duration,
         * together with the URL provided by the javascript.
         */
        void onEndVideo(String url);

        /**
         * Method called when the ad has been muted and needs to notify
         * the native application about it.
         */
        void onMuteVideo();

        /**
         * Method called when the ad has been un-muted and needs to notify
         * the native application about it.
         */
        void onUnmuteVideo();

        /**
         * Method called when the ad has been maximized and needs to notify
         * the native application about it.
         */
        void onMaximizeVideo();
        /**
         * Method called when the ad has been minimized and needs to notify
         * the native application about it.
         */
        void onMinimizeVideo();

        /**
         * Method called when the icone has been maximized and needs to notify
         * the native application about it.
         */
        void onMaximizeIconeVideo();

        /**
         * Method to notify when the replay button has been pressed on the video.
         */
        void onReplayVideoPress();
    }

    /**
     * Passes the requested URL on to the listener.
     */
    public void open(Map<String, String> params) {
        // Null when the ad left out the url parameter. It is passed to the listener unchanged.
        String url = params.get("url");
        AgLog.d("MRAID requested to open URL " + url);
        if(mListener != null) mListener.onOpen(url);
    }

    /**
     * Notifies the listener that the ad requested to be closed.
     */
    public void close(Map<String, String> ignoredParams) {
        AgLog.d("MRAID requested to close");
        if(mListener != null) mListener.onClose();
    }

    /**
     * It will initialize the vpaid interface
     */
    private void initVpaid(Map<String, String> params) {
        AgLog.d("Initializing VPAID interface");
        String vpaidObjectName = params.get("vpaidObject");
        subscribeVpaidEvents(vpaidObjectName);
    }
    /**
     * It will notify the listener that the video has ended, passing the given url
     */
    private void endVideo(Map<String, String> params) {
        AgLog.d("Got End-Video event");
        String url = params.get("url");
        if(mListener != null) mListener.onEndVideo(url);
    }
    /**
     * It will unmute the video
     */
    private void unmuteVideo(Map<String, String> ignoredParams) {
        AgLog.d("Unmuting video according to request from the ad unit");
        if(mListener != null) mListener.onUnmuteVideo();
    }
    /**
     * It will mute the video
     */
    private void muteVideo(Map<String, String> ignoredParams) {
        AgLog.d("Muting video according to request from the ad unit");
        if(mListener != null) mListener.onMuteVideo();
    }
    /**
     * Maximize the video ad.
     */
    private void maximizeVideo(Map<String, String> ignoredParams) {
        AgLog.d("Maximize video according to request from the ad unit");
        if(mListener != null)mListener.onMaximizeVideo();
    }

    /**
     * Minimize the video ad.
     */
    private void minimizeVideo(Map<String, String> ignoredParams) {
        AgLog.d("Minimize video according to request from the ad unit");
        if(mListener != null)mListener.onMinimizeVideo();
    }

    /**
     * Maximize the icone video ad.
     */
    private void maximizeIconVideo(Map<String, String> ignoredParams) {
        AgLog.d("Minimize video according to request from the ad unit");
        if(mListener != null)mListener.onMaximizeIconeVideo();
    }    
    /**
     * Notifies the listener that the replay button was pressed.
     */
    private void replayVideoBtnPress(Map<String, String> ignoredParams) {
        AgLog.d("Replay video according to request from the ad unit");
        if(mListener != null)mListener.onReplayVideoPress();
    }
    /**
     * Helper to parse a URI and determine what action to be run
     */
    public void dispatchCommand(Uri uri) {
        // The command name travels as the URI host, and the query string carries its arguments.
        MraidJavascriptCommand command = MraidJavascriptCommand.fromJavascriptString(uri.getHost());

        Map<String, String> params =  new HashMap<String, String>();
        // getQueryParameter returns the first decoded value, so a repeated parameter name keeps
        // only its first occurrence.
        for (String paramName : uri.getQueryParameterNames()) {
            String paramValue = uri.getQueryParameter(paramName);
            params.put(paramName, paramValue);
        }

        switch (command) {
            case CLOSE:
                close(params);
                break;
            case OPEN:
                open(params);
                break;
            case INIT_VPAID:
                initVpaid(params);
                break;
            case VPAID_END_VIDEO:
                endVideo(params);
                break;
            case VPAID_MUTE_VIDEO:
                muteVideo(params);
                break;
            case VPAID_UNMUTE_VIDEO:
                unmuteVideo(params);
                break;
            case VPAID_VIDEO_MAXIMIZE:
                maximizeVideo(params);
                break;
            case VPAID_VIDEO_MINIMIZE:
                minimizeVideo(params);
                break;
            // Combined commands run both handlers in this order, so the listener sees the size
            // change before the mute change.
            case VPAID_VIDEO_MAXIMIZE_UNMUTE:
                maximizeVideo(params);
                unmuteVideo(params);
                break;
            case VPAID_VIDEO_MINIMIZE_MUTE:
                minimizeVideo(params);
                muteVideo(params);
                break;
            case VPAID_ICONE_VIDEO_MAXIMIZE:
                maximizeIconVideo(params);
                break;
            // Falls through into default, which only breaks, so the result is the same as having
            // its own break.
            case VPAID_VIDEO_REPLAY:
                replayVideoBtnPress(params);
            default:
                break;
        }

        // Sent after every dispatched command, including those the switch leaves unhandled, so the
        // ad's JavaScript hears back about each call.
        fireNativeCommandCompleteEvent(command);
    }

    /**
     * Called as soon as the HTML has loaded.
     */
    public void notifyIconReady() {
        // State and viewability are injected before the ready event, so they are already set when
        // the ad's ready handlers run.
        this.notifyViewState(AdState.DEFAULT);
        this.notifyViewability(true);
        // Unlike notifyPageReady, this passes the placement type "icon" to the ready event.
        injectJavascript("mraidbridge.notifyReadyEvent(" + JSONObject.quote(AdType.ICON.toJavascriptString()) + ")");
    }

    /**
     * Called as soon as the HTML has loaded.
     */
    public void notifyPageReady() {
        this.notifyViewState(AdState.DEFAULT);
        this.notifyViewability(true);
        injectJavascript("mraidbridge.notifyReadyEvent()");
    }

    /**
     * Notify the host type of the ad displayed.
     */
    public void notifyPlacementType(AdType placementType) {
        // JSONObject.quote wraps the value in double quotes and escapes it, so it arrives as a
        // single string argument even if it contains quotes or backslashes.
        injectJavascript("mraidbridge.setPlacementType(" + JSONObject.quote(placementType.toJavascriptString()) + ")");
    }

    /**
     * Fires a viewability change event.
     */
    void notifyViewability(boolean isViewable) {
        injectJavascript("mraidbridge.setIsViewable(" + isViewable + ")");
    }

    /**
     * Fires a view state change event.
     */
    void notifyViewState(AdState viewState) {
        injectJavascript("mraidbridge.setState(" + JSONObject.quote(viewState.toJavascriptString()) + ")");
    }


    /**
     * Notifies the ad about the application mute state.
     */

    public void notifyMuteState(Boolean muteState) {
        // Unboxing a null muteState throws NullPointerException here, before injectJavascript's
        // try block can catch anything.
        injectJavascript("vpaidbridge.setIsMuted(" + (muteState ? "true" : "false") + ")");
    }

    /**
     * Notifies the ad about the type of device being used.
     */
    public void notifyPlatformType(String type) {
        injectJavascript("vpaidbridge.setPlatform(" + JSONObject.quote(type) + ")");
    }

    /**
     * Notifies the ad about the screen orientation.
     */
    public void notifyScreenOrientation(String orientation){
        injectJavascript("vpaidbridge.notifyScreenOrientation(" + JSONObject.quote(orientation) + ")");
    }
    public void notifyScreenOrientationSide(String orientation){
        injectJavascript("vpaidbridge.notifyScreenOrientationSide(" + JSONObject.quote(orientation) + ")");
    }

    public void notifyVideoPause(){
        injectJavascript("vpaidbridge.notifyVideoPause()");
    }

    public void notifyVideoResume(){
        injectJavascript("vpaidbridge.notifyVideoResume()");
    }

    /**
     * Asks the javascript vpaid bridge to subscribe to the supported vpaid events.
     * The passed object name is not used; the bridge is expected to have the necessary event listeners.
     */
    void subscribeVpaidEvents(String vpaidBridge) {
        injectJavascript("vpaidbridge.subscribe()");
    }

    /**
     * Notifies the javascript bridge that playback can be started.
     */
    public void startAd() {
        injectJavascript("vpaidbridge.startAd();");
    }

    /**
     * Notifies the JavaScript MRAID interface that the user has initiated a "Back" action.
     */
    public void notifyBackPress(){
        injectJavascript("mraid.androidBack()");
    }

    /**
     * Produces "left,top,width,height", e.g. Rect(10, 20, 110, 70) gives "10,20,100,50".
     */
    @NonNull
    private String stringifyRect(Rect rect) {
        return rect.left + "," +
               rect.top  + "," +
               rect.width()   + "," +
               rect.height();
    }

    /**
     * Produces "width,height", e.g. the same Rect gives "100,50".
     */
    @NonNull
    private String stringifySize(Rect rect) {
        return rect.width()  + "," + rect.height();
    }

    /**
     * Notifies the JavaScript MRAID interface that the screen geometry has changed.
     */
    public void notifyScreenMetrics(@NonNull MraidScreenMetrics screenMetrics) {
        // The four setters go out as one script, so they run together and before the size-change
        // event injected next.
        injectJavascript("mraidbridge.setScreenSize(" + stringifySize(screenMetrics.getScreenRectDips()) + ");" +
                         "mraidbridge.setMaxSize(" + stringifySize(screenMetrics.getRootViewRectDips())  + ");" +
                         "mraidbridge.setCurrentPosition(" + stringifyRect(screenMetrics.getCurrentAdRectDips()) + ");" +
                         "mraidbridge.setDefaultPosition(" + stringifyRect(screenMetrics.getDefaultAdRectDips()) + ")");

        injectJavascript("mraidbridge.notifySizeChangeEvent(" + stringifySize(screenMetrics.getCurrentAdRectDips()) + ")");
    }

    private void fireNativeCommandCompleteEvent(@NonNull MraidJavascriptCommand command) {
      injectJavascript("window.mraidbridge.nativeCallComplete("
                + JSONObject.quote(command.toJavascriptString())
                + ")");
    }


    /**
     * Both arguments are quoted, so the message can hold any text without ending the call early.
     */
    private void fireErrorEvent(@NonNull MraidJavascriptCommand action, @NonNull String message) {
        injectJavascript("window.mraidbridge.notifyErrorEvent("
                          + JSONObject.quote(action.toJavascriptString())
                          + ", "
                          + JSONObject.quote(message)
                          + ")");
    }

    /**
     * Injects the given JavaScript into the {@link WebView}.
     */
    @SuppressLint("NewApi")
    public void injectJavascript(@NonNull String javascript) {

        AgLog.d("Injecting JavaScript: " + javascript);

        try {
            // evaluateJavascript exists only from API 19. Older versions run the script through a
            // javascript: URL. @SuppressLint only silences the lint warning that this check
            // already guards.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                AgLog.d("Injecting JavaScript: use loadUrl");
                mWebView.loadUrl("javascript:" + javascript);
            } else {
                // JavaScript parses the "javascript:" prefix as a statement label, so the script
                // runs unchanged here too.
                mWebView.evaluateJavascript("javascript:" + javascript, null);
            }
        } catch (Exception e) {
            AgLog.e("Error when injecting JavaScript: " + javascript + ", Exception: " + e);
        }
    }

}
