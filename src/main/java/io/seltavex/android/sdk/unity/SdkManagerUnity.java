/*
 * Bridges the SDK to Unity through one shared instance. It registers itself as the code, scanner,
 * promotion and ad-campaign listener with the SDK managers, turns each SDK object it receives into
 * a JSON string and forwards it to whichever Unity-side listener has been set. Code results found
 * when the player activity resumes go through invokeCallback. That method prefers the code
 * listener, then the Unity SendMessage callback, and otherwise holds the single latest result.
 * Setting either receiver afterwards calls sendPendingMessage, so a result that arrives before
 * Unity registers is still delivered if registration follows within 30 seconds. Most other public
 * methods pass their arguments straight to SeltavexSdk, PCOCodeScanner, PCOPromotionManager or
 * AdCampaignManager.
 */
package io.seltavex.android.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.util.MEKHandlerHelper;
import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKTime;

import io.seltavex.android.sdk.ads.AdCampaign;
import io.seltavex.android.sdk.ads.AdCampaignListener;
import io.seltavex.android.sdk.ads.AdCampaignManager;
import io.seltavex.android.sdk.ads.AdPopupWebActivity;
import io.seltavex.android.sdk.code.ActivateCallbackAdapter;
import io.seltavex.android.sdk.code.PCOCode;
import io.seltavex.android.sdk.code.PCOCodeListener;
import io.seltavex.android.sdk.code.PCOCodeScanner;
import io.seltavex.android.sdk.code.PCOCodeScannerListener;
import io.seltavex.android.sdk.code.PCOCodeScannerResult;
import io.seltavex.android.sdk.content.SeltavexCode;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.data.PCOLink;
import io.seltavex.android.sdk.promotion.PCOPromotionListener;
import io.seltavex.android.sdk.promotion.PCOPromotionManager;
import io.seltavex.android.sdk.promotion.PCOPromotionResult;
import io.seltavex.android.sdk.unity.ads.AdCampaignListenerUnity;

import org.json.JSONObject;

public class SdkManagerUnity
implements PCOCodeListener, PCOCodeScannerListener, PCOPromotionListener, AdCampaignListener
{
    private static final String LOG_TAG = SdkManagerUnity.class.getSimpleName();
    /**
     * Age limit in milliseconds (30 seconds) for a held result. It is compared against the time
     * stored in pendingStart_; an older result is dropped instead of delivered.
     */
    private static final long PENDING_MESSAGE_EXPIRE_TIME = 30000L;
    
    private static SdkManagerUnity instance_ = null;
    /**
     * The Unity listeners are static, so every caller shares them and each setter replaces the
     * previous one. The dispatch methods copy them into a local before the null check.
     */
    private static PCOCodeListenerUnity codeListener_;
    /**
     * Created once, on the first setCodeListener call while adapter mode is enabled. It is wired
     * back to this manager as its code listener.
     */
    private static ActivateCallbackAdapter codeAdapter_;
    private static PCOCodeScannerListenerUnity scannerListener_;
    private static PCOPromotionListenerUnity promotionListener_;
    private static AdCampaignListenerUnity adCampaignListener_;
    private UnitySendMessageCallback cbSendMessage_;
    /**
     * Holds at most one undelivered result, and a newer one overwrites it. It is cleared whenever
     * a result is delivered or taken out for delivery.
     */
    private String pendingMessage_;
    /**
     * Time at which the held result was stored, taken from MEKTime.systemMilliSeconds.
     */
    private long pendingStart_;

    /**
     * Lazily creates the single instance. Because the constructor is private, every listener this
     * class registers with the SDK managers is this object.
     */
    public static SdkManagerUnity getInstance()
    {
        if(instance_ == null)
            instance_ = new SdkManagerUnity();
        
        return instance_;
    }
    
    private SdkManagerUnity()
    {
    }
    
    /**
     * Initializes SeltavexSdk with the player activity; the saved state argument is not used.
     */
    public static void playerActivityOnCreate(Activity activity, Bundle savedInstanceState)
    {
        SeltavexSdk.initialize(activity);
    }
    
    /**
     * Hands a pending code result to this manager's receivers, as
     * SeltavexSdkPlayerActivity.onResumeHelper does for that class's own. Returns true when one
     * is found.
     */
    public static boolean playerActivityOnResume(Activity activity)
    {
        if(SeltavexSdk.hasPendingResult(activity, activity.getIntent()))
        {
            final String resultString = SeltavexSdk.getPendingResult(activity, activity.getIntent()).toJSONString();
            // Posted, so that delivery runs on the main thread after the resume call returns.
            MEKHandlerHelper.postOnMainLooper(new Runnable(){public void run(){getInstance().invokeCallback(resultString);}});
            return true;
        }
        return false;
    }
    
    /**
     * Registers a Unity SendMessage target for code results and at once flushes any held result.
     * That result goes to this callback only when no code listener is set, because invokeCallback
     * tries the listener first.
     */
    public void setUnityCallback(String objectName, String methodName)
    {
        cbSendMessage_ = new UnitySendMessageCallback(objectName, methodName);
        sendPendingMessage();
    }
    
    /**
     * In code adapter mode, the SDK's activation callbacks are routed through one shared
     * ActivateCallbackAdapter into this manager's onCode methods, which forward them to the
     * listener given here. Any held result is then flushed. Passing null while no Unity callback
     * is set stores the result again with a fresh start time.
     */
    public void setCodeListener(PCOCodeListenerUnity listener)
    {
        if(isCodeAdapterModeEnabled())
        {
            if(codeAdapter_ == null)
            {
                codeAdapter_ = new ActivateCallbackAdapter();
                codeAdapter_.setCodeListener(this);
            }

            // The adapter is handed to the SDK on every call, even when it already existed.
            SeltavexSdk.setActivateCallback(codeAdapter_);
        }

        codeListener_ = listener;
        sendPendingMessage();
    }
    
    public void startScannerFromActivity(Activity activity)
    {
        SeltavexSdk.startCodeScanner(activity);
    }
    
    public void setFullscreen(boolean flag)
    {
        SeltavexSdk.setFullscreenMode(flag);
    }

    /**
     * Rules are keyed by the activity's fully qualified class name. True adds a detect-only rule,
     * false removes the rule, and a null activity does nothing.
     */
    public void setNFCForegroundForActivity(Activity activity, boolean flag)
    {
        if(activity == null)
            return;
        
        String activityName = activity.getClass().getName();
        
        if(flag)
            SeltavexSdk.addNFCForegroundRule(activityName, SeltavexSdk.NFCFOREGROUND_RULE_DETECTONLY);
        else
            SeltavexSdk.removeNFCForegroundRule(activityName);
    }

    public boolean isNFCAvailable()
    {
        return SeltavexSdk.isNFCAvailable();
    }

    public boolean isNFCEnabled()
    {
        return SeltavexSdk.isNFCEnabled();
    }

    public boolean showNFCSettingsFromActivity(Activity activity)
    {
        return SeltavexSdk.showNFCSettings(activity);
    }

    public boolean isCodeAdapterModeEnabled()
    {
        return SeltavexSdk.isCodeAdapterModeEnabled();
    }

    public void setResourceLocale(Context context, String locale)
    {
        SeltavexSdk.setResourcesLocale(context, locale);
    }
    
    
    
    /**
     * Delivers one result JSON to exactly one receiver: the code listener first, else the
     * SendMessage callback, else it is held along with its arrival time. The method synchronizes
     * on this instance, the same lock as sendPendingMessage, so the nested call from there
     * re-enters the lock.
     */
    private synchronized void invokeCallback(String resultJSON)
    {
        PCOCodeListenerUnity listener = codeListener_;
        
        if(listener != null)
        {
            // Any older held result is discarded here, not sent.
            pendingMessage_ = null;
            listener.onCodeResultReturned(resultJSON);
            MEKLog.d(LOG_TAG, "Message sent to result listener: " + resultJSON);
        }
        else if(cbSendMessage_ != null)
        {
            pendingMessage_ = null;
            cbSendMessage_.invoke(resultJSON);
            MEKLog.d(LOG_TAG, "Message sent: " + resultJSON);
        }
        else
        {
            // Overwrites any earlier held result and restarts its 30-second window.
            pendingMessage_ = resultJSON;
            pendingStart_ = MEKTime.systemMilliSeconds();
            MEKLog.d(LOG_TAG, "Pending message: " + resultJSON);
        }
    }
    
    /**
     * Takes the held result out first so it cannot be sent twice, then passes it back to
     * invokeCallback only if it is younger than the limit. For example, a result held at 1000 ms
     * and flushed at 25000 ms has age 24000 and is delivered. Flushed at 32000 ms, its age of
     * 31000 is too old, so it is dropped with a log line.
     */
    private synchronized void sendPendingMessage()
    {
        if(pendingMessage_ != null)
        {
            String message = pendingMessage_;
            pendingMessage_ = null;

            long currentTime = MEKTime.systemMilliSeconds();
            
            if(currentTime - pendingStart_ < PENDING_MESSAGE_EXPIRE_TIME)
            {
                MEKLog.d(LOG_TAG, "Pending message will be sent: " + message);
                invokeCallback(message);
            }
            else
            {
                MEKLog.d(LOG_TAG, "Pending message expired after " + PENDING_MESSAGE_EXPIRE_TIME + "," + currentTime + "," + pendingStart_);
            }
        }
    }

    
    
    
    /**
     * Converts the detected code to JSON with toJSONStringPR and returns the Unity listener's
     * answer to the SDK. With no listener it logs an error and answers false.
     */
    @Override
    public boolean onCodeDetected(SeltavexCode powercorecode, int phaseFlag)
    {
        PCOCodeListenerUnity listener = SdkManagerUnity.codeListener_;
        
        if(listener != null)
        {
            MEKLog.d(LOG_TAG, "onCodeDetected is called for Unity: " + powercorecode.toJSONStringPR());
            return listener.onCodeDetected(powercorecode.toJSONStringPR(), phaseFlag);
        }
        
        MEKLog.e(LOG_TAG, "onCodeDetected is called for Unity while no listener is found: " + powercorecode.toJSONStringPR());
        return false;
    }

    /**
     * Forwarded the same way as onCodeDetected but with no return value; with no listener the
     * event is only logged.
     */
    @Override
    public void onCodeActivationStarting(SeltavexCode powercorecode, int phaseFlag)
    {
        PCOCodeListenerUnity listener = SdkManagerUnity.codeListener_;
        
        if(listener != null)
        {
            MEKLog.d(LOG_TAG, "onCodeActivatingStarting is called for Unity: " + powercorecode.toJSONStringPR());
            listener.onCodeActivationStarting(powercorecode.toJSONStringPR(), phaseFlag);
        }
        else
        {
            MEKLog.e(LOG_TAG, "onCodeActivatingStarting is called for Unity while no listener is found: " + powercorecode.toJSONStringPR());
        }
    }

    /**
     * Same forwarding as onCodeActivationStarting, for the end of activation.
     */
    @Override
    public void onCodeActivationEnded(SeltavexCode powercorecode, int phaseFlag)
    {
        PCOCodeListenerUnity listener = SdkManagerUnity.codeListener_;
        
        if(listener != null)
        {
            MEKLog.d(LOG_TAG, "onCodeActivatingEnded is called for Unity: " + powercorecode.toJSONStringPR());
            listener.onCodeActivationEnded(powercorecode.toJSONStringPR(), phaseFlag);
        }
        else
        {
            MEKLog.e(LOG_TAG, "onCodeActivatingEnded is called for Unity while no listener is found: " + powercorecode.toJSONStringPR());
        }
    }

    
    
    
    /**
     * Registers this manager with PCOCodeScanner only for a non-null listener. Passing null leaves
     * any earlier registration in place, but the On callbacks below then drop their events.
     */
    public void setCodeScannerListener(PCOCodeScannerListenerUnity listener)
    {
        scannerListener_ = listener;
        
        if(listener != null)
            PCOCodeScanner.setListener(SdkManagerUnity.getInstance());
    }
    
    public void startCodeScanner(Activity activity)
    {
        PCOCodeScanner.startScanner(activity);
    }

    /**
     * Options arrive as a JSON string and reach the scanner as a Bundle built from the parsed
     * object.
     */
    public void startCodeScannerWithOptions(Activity activity, String optionsJSON)
    {
        JSONObject options = JSONHelper.newJSONObjectNoException(optionsJSON);
        PCOCodeScanner.startScanner(activity, JSONHelper.toBundle(options));
    }
    
    public boolean activatePendingCode()
    {
        return PCOCodeScanner.activatePendingCode();
    }
    
    public boolean activateCodeFromManual(String code)
    {
        return PCOCodeScanner.activateCodeFromManual(code);
    }
    
    public boolean activateCodeFromBluetooth(String code)
    {
        return PCOCodeScanner.activateCodeFromBluetooth(code);
    }
    
    public boolean hasPendingCode()
    {
        return PCOCodeScanner.hasPendingCode();
    }
    
    /**
     * Returns the scanner's pending code as JSON, or null when it reports none.
     */
    public String getPendingCode()
    {
        PCOCode code = PCOCodeScanner.getPendingCode();
        return code == null ? null : code.toJsonString();
    }
    
    /**
     * Returns as JSON the code that PCOCodeScanner.clearPendingCode gives back, or null when there
     * is none.
     */
    public String clearPendingCode()
    {
        PCOCode code = PCOCodeScanner.clearPendingCode();
        return code == null ? null : code.toJsonString();
    }
    
    @Override
    public void OnPCOCodeDetected(Context context, PCOCode code)
    {
        MEKLog.d(LOG_TAG, "OnPCOCodeDetected: " + code.getCode());
        
        PCOCodeScannerListenerUnity listener = scannerListener_;
        
        if(listener != null)
            listener.OnPCOCodeDetected(code.toJsonString());
    }
    
    @Override
    public void OnPCOCodeScannerFinished(Context context, PCOCodeScannerResult result)
    {
        // The result may carry no code, in which case null is logged. The listener receives the
        // result-array form of the JSON.
        MEKLog.d(LOG_TAG, "OnPCOCodeScannerFinished: " + (result.getCode() != null ? result.getCode().getCode() : null));
        
        PCOCodeScannerListenerUnity listener = scannerListener_;
        
        if(listener != null)
            listener.OnPCOCodeScannerFinished(result.toJsonStringForResultArray());
    }
    
    @Override
    public void OnPCOLinkDetected(Context context, PCOLink link)
    {
        MEKLog.d(LOG_TAG, "OnPCOLinkDetected: " + link.getContent());
        
        PCOCodeScannerListenerUnity listener = scannerListener_;
        
        if(listener != null)
            listener.OnPCOLinkDetected(link.toJsonString());
    }
    
    
    
    /**
     * Generates one GL texture name and binds it as a 2D texture only when the name is non-zero,
     * since GL never hands out zero as a texture name. The GL calls need a current context on the
     * calling thread.
     */
    public void debugCallGLFunctions()
    {
        int ids[] = new int[1];
        
        GLES20.glGenTextures(1, ids, 0);
        
        if(ids[0] != 0)
        {
            int textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
    }
    

    /**
     * Registers this manager before starting the promotion activity so that its stop result comes
     * back through OnPCOPromotionActivityStop. That method forwards the result only if a promotion
     * listener is set.
     */
    public void showPromotionPopup(Activity activity, String jsonConfig)
    {
        MEKLog.i(LOG_TAG, "show promotion popup with config: " + jsonConfig);
        PCOPromotionManager.setListener(this);
        PCOPromotionManager.startNewActivity(activity, jsonConfig);
    }
    
    
    public void setPromotionListener(PCOPromotionListenerUnity listener)
    {
        promotionListener_ = listener;
        PCOPromotionManager.setListener(this);
    }
    
    
    /**
     * Stores the listener and adds this manager to AdCampaignManager. Fetch and popup events from
     * the manager are then forwarded to the listener as JSON.
     */
    public void setAdCampaignListener(AdCampaignListenerUnity listener, Activity currentActivity)
    {
        adCampaignListener_ = listener;
        
        AdCampaignManager.getInstance().addListener(this);
    }
    
    
    public boolean fetchCampaigns()
    {
        return AdCampaignManager.getInstance().fetchCampaigns();
    }
    
    
    public void setDebugFlag(int flag)
    {
        SeltavexSdk.setDebugFlag(flag);
    }
    
    
    /**
     * A null config is passed on as null rather than parsed.
     */
    public boolean showAdCampaignPopup(Activity activity, String placement, String jsonConfig)
    {
        JSONObject configObject = (jsonConfig == null ? null : JSONHelper.newJSONObjectNoException(jsonConfig));
        return AdCampaignManager.getInstance().showAdCampaignPopup(activity, placement, configObject);
    }
    
    
    /**
     * All fetched campaigns go to Unity as one JSON string, together with the result flag.
     */
    @Override
    public void onCampaignFetched(AdCampaign[] campaigns, int resultFlag)
    {
        AdCampaignListenerUnity listener = adCampaignListener_;
        
        if(listener != null)
            listener.onCampaignFetched(AdCampaign.convertCampaignsToJSONString(campaigns), resultFlag);
    }
    
    /**
     * Reads the promotion result from the stopped popup activity and sends it as JSON.
     */
    @Override
    public void onCampaignPopupStopped(AdPopupWebActivity activity)
    {
        PCOPromotionResult result = activity.getPromotionResult();
        MEKLog.d(LOG_TAG, "onCampaignPopupStopped: " + result.toJSONString());
        
        AdCampaignListenerUnity listener = adCampaignListener_;
        
        if(listener != null)
            listener.onCampaignPopupReturned(result.toJSONString());
    }
    
    
    
    @Override
    public void OnPCOPromotionActivityStop(PCOPromotionResult result)
    {
        MEKLog.d(LOG_TAG, "OnPCOPromotionActivityStop: " + result.toJSONString());
        
        PCOPromotionListenerUnity listener = promotionListener_;
        
        if(listener != null)
            listener.OnPCOPromotionActivityStop(result.toJSONString());
    }

    
    public String generateIntentUrl(String packageName, String activityName, String extrasJson)
    {
        return SeltavexSdk.generateIntentUrl(packageName, activityName, extrasJson);
    }

    public boolean openIntentUrl(Activity activity, String intentUrl, boolean forGenuineOS)
    {
        return SeltavexSdk.openIntentUrl(activity, intentUrl, forGenuineOS);
    }
}
