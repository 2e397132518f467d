/*
 * Loads and shows one full-screen ad for a placement: it asks the server for an ad, downloads the
 * ad image and close button, shows them in an activity and reports each stage through the invoker.
 * cache and show queue requestAd on a single-thread executor; a good response reaches
 * loadAdResource, which reserves the files and starts a loader whose callbacks mark the ad ready,
 * show it if asked, or schedule a delayed retry. Boolean flags shared between caller and worker
 * threads stop calls from overlapping. Closing releases the files, tells the listener and destroys
 * the controller, so each instance serves one display.
 */
package com.mivetro.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mivetro.AdError;
import com.mivetro.constants.AdType;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.ActivityFactoryListener;
import com.mivetro.utilities.ActivityResumeListener;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.InvokeListenerMethods;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.net.HTTPRequest;
import com.mivetro.utilities.net.ResponceEntity;
import com.mivetro.utilities.resources.ArrayLoaderHelper;
import com.mivetro.utilities.resources.DownloadFileInfo;
import com.mivetro.utilities.resources.IArrayLoaderHelperListener;
import com.mivetro.utilities.resources.LoadError;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class InterstitialController implements IArrayLoaderHelperListener,ActivityFactoryListener,
        InterstitialActivityListener, ActivityResumeListener{
        
    /**
     * Set when requestAd starts and cleared when the files finish loading or an error resets
     * state; blocks a second request.
     */
    private boolean loading;
    /**
     * True once both files are loaded, until showing begins; lets show display at once.
     */
    private boolean ready;
    /**
     * True from showReadyInterstitial until the activity closes; cache and show return early
     * meanwhile.
     */
    private boolean showing;
    /**
     * Set when the user closes the ad, so a click response that arrives later does not open the
     * target.
     */
    private boolean tapClose;
    /**
     * True while a clickAd request is in flight, so further taps are ignored until it answers.
     */
    private boolean tapAd;
    /**
     * Set once the server accepted a click; later taps open the target without a new request, and
     * a forced close then reports the reward.
     */
    private boolean alreadySendTap;
    /**
     * Makes finishLoadingResources display the ad as soon as loading ends; cleared when showing
     * starts or the server returns an error.
     */
    private boolean showAfterCached;
    /**
     * Set when a retry came due while the app was not running; resume then restarts the retry.
     */
    private boolean waitResumeForRequest;
    /**
     * True from the moment a request or retry is submitted until its task starts running (after
     * the delay, for retries), so cache and show do not queue another.
     */
    private boolean hasWaitedProcess;
    /**
     * Unlike showAfterCached, stays set while the ad is on screen and clears only on close or a
     * server error; InterstitialManager reads it across placements.
     */
    private boolean requestShow;
    
    private String placementId;
    private ArrayLoaderHelper loaderHelper;
    /**
     * The last ad description from the server; read again when showing, when the activity is
     * created and on clicks.
     */
    private JSONObject jsonAd;
    private InterstitialControllerListener listener;
    private InvokeListenerMethods invoker;
    
    /**
     * File names reserved for the current ad, kept so they can be released on close or before a
     * newer ad replaces them.
     */
    private ArrayList<String> reservedNames=null;
    private InterstitialActivity interstitialActivity;
    /**
     * Reference to this controller used to register and remove it as resume listener; destroy
     * clears it.
     */
    private InterstitialController instance=this;
    /**
     * One worker thread runs ad requests, retry delays and click requests in order, so a retry's
     * sleep holds back every task queued behind it.
     */
    private ExecutorService service=Executors.newSingleThreadExecutor();
    
//--------------------------------------------------------------              
//
// Start Of Instance Methods
//
//--------------------------------------------------------------          
         
    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setListener(InterstitialControllerListener listener) {
        this.listener=listener;
    }

    public void setInvoker(InvokeListenerMethods invoker){
        this.invoker=invoker;
    }
    
    public boolean isReady(){
        return ready;
    }
    
    public void cache(){
        if (ready==true){
            Log.log("[InterstatialViewController][cache] Warning: Invoke cache, when interstitial is ready.");
            return;
        }
        
        if (loading==true){
            Log.log("[InterstatialViewController][cache] Warning: Invoke cache twice, interstitial now loading...");
            return;
        }
        
        if (showing==true){
            Log.log("[InterstatialViewController][cache] Warning: Invoke cache, during interstitial showing.");
            return;
        }
        
        if (hasWaitedProcess==true){
            Log.log("[InterstatialViewController][cache] Warning: Has waiting process.");
            return;
        }
                
        try {
            // Set before submitting so a second call on the caller's thread sees the queued task
            // at once; the task clears it as it starts.
            hasWaitedProcess=true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    hasWaitedProcess=false;
                    
                    requestAd();
                }
            });
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "cache",e.getMessage());
            e.printStackTrace();
        }
    }
    
    public void show(){
        if (showing==true){
            Log.log("[InterstatialViewController][show] Warning: Invoke show, during interstitial showing.");
            return;
        }
                
        // Both flags are set before the loading checks, so a show during a load or pending retry
        // is remembered and the ad displays when loading finishes.
        showAfterCached=true;
        requestShow=true;
        
        // A running load will show the ad on finish, because showAfterCached is now set.
        if (loading==true){
            return;
        }
        
        if (hasWaitedProcess==true){
            Log.log("[InterstatialViewController][show] Warning: Has waiting process.");
            return;
        }
                        
        if (ready==false){
            try {
                hasWaitedProcess=true;
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        hasWaitedProcess=false;
                        
                        requestAd();
                    }
                });
            } catch (Exception e) {
                Profiling.sendEvent("Error", "InterstitialController", "show",e.getMessage());
                e.printStackTrace();
            }
            
        } else {
            // Already loaded, so display runs on the caller's thread with no new request.
            showReadyInterstitial();
        }
    }

    public boolean isRequestShow() {
        return requestShow;
    }
        
    private void showReadyInterstitial(){
        try {
            // When the app is not running nothing changes: ready and showAfterCached stay set, so
            // a later show can try again.
            if (ActivityFactory.getInstance().isRunning()==false){
                Log.log("[InterstitialController][showReadyInterstitial] App don't running");
                return;
            }
            
            showing=true;
            showAfterCached=false;
            // Clearing ready means this downloaded ad is shown only once; another display needs a
            // new controller after close.
            ready=false;
            tapClose=false;
            
            String imageURL = jsonAd.getString("imageURL");
            
            Hashtable<String,String> fileParams=new Hashtable<>();
            // The activity receives the local path of the downloaded image under
            // Constants.FileName, not its URL.
            fileParams.put(Constants.FileName,ResourceManager.getInstance().pathToFileFromURL(imageURL));
            
            if (invoker!=null){
                invoker.interstitialWindowWillDisplay(placementId);
            }
            
            // ActivityFactory reports the new activity back through created, which wires taps to
            // this controller.
            ActivityFactory.getInstance().createActivity(InterstitialActivity.class, fileParams, this);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "showReadyInterstitial",e.getMessage());
            Log.log("[InterstatialViewController][showReadyInterstitial] Error show Interstitial.");
        }
    }
    
    private void requestAd(){
        try {
            // Runs on the worker thread; clears any wait for resume because this call is itself
            // the retry.
            waitResumeForRequest=false;
            
            if (loading==true){
                Log.log("[InterstatialViewController][requestAd] Cancel, loading...");
                return;
            }
            
            // Set before the blocking network call so cache and show called meanwhile return
            // early.
            loading=true;
            
            JSONObject request = new JSONObject();
            request.put("appId", Configuration.getInstance().getAppID());
            request.put("randomUID", Configuration.getInstance().getRandomUID());
            request.put("placementId", placementId);
            request.put("orientation", Configuration.getInstance().getCurrentOrientation());

            JSONObject event = new JSONObject();
            // The request goes out wrapped under one key, e.g.
            // {"getInterstitial":{"appId":…,"randomUID":…,"placementId":…,"orientation":…}}.
            event.put("getInterstitial", request);
            
            ResponceEntity responce=HTTPRequest.sendRequest(event.toString());
                        
            // A missing response, any status other than 200 or an empty body all count as failure
            // and schedule a delayed retry.
            if (responce == null || responce.code !=200 || responce.data == null) {
                Log.log("[InterstatialViewController][requestAd] Error request interstitial ad.");
                repeatRequestAfterError();
                return;
            }
                
            loadAdResource(responce.data);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "requestAd",e.getMessage());
            Log.log("[InterstatialViewController][requestAd] Error = "+e.getMessage());
            repeatRequestAfterError();
        }
    }
    
    private void loadAdResource(JSONObject jsonAd){
        try {
            if (jsonAd==null){
                Profiling.sendEvent("Error", "InterstitialController", "loadAdResource","Error! Json Ad can't equals nil");
                Log.log("[InterstatialViewController][loadAdResource] Error! Json Ad can't equals nil.");
                repeatRequestAfterError();
                return;
            } 

            this.jsonAd = jsonAd;
            
            // A server-side error ends this load without retry: every state flag is reset,
            // including a pending show, and the code is reported.
            if (jsonAd.has("error")){
                loading=false;
                ready=false;
                showing=false;
                
                showAfterCached=false;
                requestShow=false;
                
                int error = jsonAd.getInt("error"); 
                // The number is used as an index into AdError's declaration order; a value outside
                // it throws into the catch below, where loading is already false, so no retry
                // follows.
                AdError errorAd = AdError.values()[error];
                
                if (invoker != null){
                    invoker.interstitialDidFailToLoad(placementId, errorAd);
                }
            } else {
                // Files are reserved before download so they stay held for this ad while loading
                // and until release on close.
                reserveAllResources(jsonAd);
                
                loaderHelper = new ArrayLoaderHelper();
                loaderHelper.setListener(this);

                String imageURL = jsonAd.getString("imageURL");
                // Two files are loaded, the ad image and the close button; the helper answers
                // through finishLoadingResources or errorLoadingResourcesByHelper.
                loaderHelper.addNewForLoad(imageURL,false);

                String exitButtonURL = Configuration.getInstance().getCloseButtonURL();
                loaderHelper.addNewForLoad(exitButtonURL,false);

                loaderHelper.startLoad();
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "loadAdResource",e.getMessage());
            Log.log("[InterstatialViewController][loadAdResource] Error = " + e.getMessage());
            // An ad JSON that could not be read leaves loading set: retry, as requestAd does.
            if (loading==true){
                repeatRequestAfterError();
            }
        }
    }
    
    private void repeatRequestAfterError(){
        // State is reset so nothing reads as loading, while hasWaitedProcess keeps cache and show
        // from queuing another request until the retry begins.
        loading=false;
        ready=false;
        showing=false;
        
        try {
            hasWaitedProcess=true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sleeps on the single worker thread, so no other submitted task runs
                        // during the delay.
                        Thread.sleep(Constants.DelayRepeatRequest);

                        hasWaitedProcess=false;
                        
                        // If the app is not running when the delay ends, the retry is parked until
                        // resume instead of sending a request.
                        if (ActivityFactory.getInstance().isRunning()==false){
                            waitResumeForRequest=true;
                            ActivityFactory.getInstance().addResumeListener(instance);
                        } else {
                            requestAd();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "repeatRequestAfterError",e.getMessage());
            e.printStackTrace();
        }
        
    }
    
//--------------------------------------------------------------              
//
// Stop Of Instance Methods
//
//--------------------------------------------------------------  
         
//--------------------------------------------------------------              
//
// Start Of Reserve Methods
//
//--------------------------------------------------------------       
    
    private void reserveAllResources(JSONObject ad){
        try {
            // An earlier set of reservations is released first, so the controller holds at most
            // one set.
            if (reservedNames!=null){
                unreserveAllResources();
            }
            
            reservedNames=new ArrayList<>();
                        
            String imageURL=ad.getString("imageURL");
            // An empty image URL is skipped, while the close button name is always added.
            if (imageURL!=null && imageURL.isEmpty()==false){
                reservedNames.add(ResourceManager.convertURLToFileName(imageURL));
            }
            
            String exitButtonURL=Configuration.getInstance().getCloseButtonURL();
            reservedNames.add(ResourceManager.convertURLToFileName(exitButtonURL));
            
            for (int index=0;index<reservedNames.size();index++){
                ReserveManager.getInstance().reserve(reservedNames.get(index));
            }
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "reserveAllResources",e.getMessage());
            Log.log("[InterstatialViewController][reserveAllResources] Error = "+e.getMessage());
        }        
    }
    
    private void unreserveAllResources(){
        if (reservedNames==null){
            return;
        }
        
        for (int index=0;index<reservedNames.size();index++){
            ReserveManager.getInstance().unReserve(reservedNames.get(index));
            ResourceManager.getInstance().removeLink(reservedNames.get(index));
        }
        
        // Nulling the list makes a second call return at once, so each closing path can call this
        // freely.
        reservedNames=null;
    }
    
//--------------------------------------------------------------              
//
// Stop Of Reserve Methods
//
//--------------------------------------------------------------    
          
//--------------------------------------------------------------              
//
// Start Of Destroy Methods
//
//-------------------------------------------------------------- 
    
    private void destroy(){
        // Detaches everything that could call back and shuts down the executor; callers must
        // notify the listener and release files first, because this nulls the listener and drops
        // the names without releasing them.
        try {
            if (interstitialActivity!=null){
                interstitialActivity.setListener(null);
                interstitialActivity=null;
            }
            
            if (loaderHelper != null) {
                loaderHelper.setListener(null);
                loaderHelper = null;
            }
            
            if (service!=null){
                // shutdown still runs tasks already submitted, such as a pending click request.
                service.shutdown();
                service=null;
            }
            
            if (reservedNames!=null) {
                reservedNames.clear();
                reservedNames=null;
            }
            
            jsonAd=null;
            listener=null;
            instance=null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//--------------------------------------------------------------              
//
// Stop Of Destroy Methods
//
//-------------------------------------------------------------- 

    @Override
    public void forceDestroyedActivity() {
        // Same close sequence as tapClose, except that the activity is not finished here, tapClose
        // stays false and the reward is reported only if the server accepted a click.
        if (invoker!=null){
            invoker.interstitialWindowWillClose(placementId);
        }
        
        interstitialActivity=null;
        showing=false;
        loading=false;
        ready=false;
        requestShow=false;
        
        if (listener != null) {
            // Runs before destroy, which clears the listener; the manager then drops this
            // controller.
            listener.hide(this);    //Don't add unreserve in controller listener, because InterstitialManager dont use unreserve method.
        }
        
        // Released before destroy, which discards the name list without releasing it.
        unreserveAllResources();
        destroy();
        
        if (invoker!=null){
            invoker.interstitialWindowDidClose(placementId);
        }
        
        if (alreadySendTap && invoker!=null){
            invoker.interstitialReceiveReward(placementId);
        }
    }
        
//--------------------------------------------------------------              
//
// Start Of IArrayLoaderHelperListener Methods
//
//-------------------------------------------------------------- 
         
    @Override
    public void finishLoadingResources(ArrayList<DownloadFileInfo> files) {
        // Flags change before the callbacks, so a show called from interstitialDidCache displays
        // at once.
        ready=true;
        loading=false;

        if (invoker != null) {
            invoker.interstitialDidCache(placementId);
        }

        // A show that arrived while loading displays here.
        if (showAfterCached) {
            showReadyInterstitial();
        }
    }

    @Override
    public void errorLoadingResourcesByHelper(LoadError error) {
        // Lack of disk space ends this controller through the listener, which reports the failure,
        // and releases its files. Any other load error is retried after the delay.
        if (error==LoadError.ErrorNoFreeSpace){
            // Reported before destroy, which clears the listener.
            listener.error(this, AdError.ErrorNoFreeDiskSpace);
            unreserveAllResources();
            destroy();
        } else {
            repeatRequestAfterError();
        }
    }
    
//--------------------------------------------------------------              
//
// Stop Of IArrayLoaderHelperListener Methods
//
//--------------------------------------------------------------  
         
//--------------------------------------------------------------              
//
// Start Of ActivityFactoryListener Methods
//
//--------------------------------------------------------------       
    
    @Override
    public void created(Activity activity) {
        // Any other activity type is ignored.
        if ((activity instanceof InterstitialActivity)==false){
            return;
        }
        
        interstitialActivity=(InterstitialActivity) activity;
        // Registers this controller as the activity's listener, the path by which tapTarget and
        // tapClose arrive.
        interstitialActivity.setListener(this);

        if (invoker!=null){
            invoker.interstitialWindowDidDisplay(placementId);
        }
        
        // adUUID stays null when the ad has no adId, and the watched event is still sent.
        String adUUID=null;
        try {
            if (jsonAd.has("adId"))
                adUUID = jsonAd.getString("adId");
            EventSender.getInstance().sendWatchedAd(placementId,adUUID, AdType.Interstitial);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "created",e.getMessage());
            e.printStackTrace();
        }
    }
 
//--------------------------------------------------------------              
//
// Stop Of ActivityFactoryListener Methods
//
//-------------------------------------------------------------- 
        
//--------------------------------------------------------------              
//
// Start Of InterstitialActivityListener Methods
//
//--------------------------------------------------------------   
    
    @Override
    public void tapClose() {
        // Set first so a click response still pending on the worker is dropped by click.
        tapClose=true;
        
        if (invoker!=null){
            invoker.interstitialWindowWillClose(placementId);
        }
        
        if (interstitialActivity!=null){
            // The activity is finished here because destroy would only detach it.
            interstitialActivity.finish();
            interstitialActivity=null;
        }
        
        showing=false;
        loading=false;
        ready=false;
        requestShow=false;
        
        if (listener != null) {
            // Runs before destroy, which clears the listener; the manager then drops this
            // controller.
            listener.hide(this);    //Don't add unreserve in controller listener, because InterstitialManager dont use unreserve method.
        }
        
        unreserveAllResources();
        destroy();
        
        if (invoker!=null){
            invoker.interstitialWindowDidClose(placementId);
            // A close by tap always reports the reward, unlike forceDestroyedActivity.
            invoker.interstitialReceiveReward(placementId);
        }
    }
    
    @Override
    public void tapTarget() {      
        // After one accepted click, further taps open the target without contacting the server.
        if (alreadySendTap==true){
            click();
            return;
        }
        
        // While a click request is in flight, further taps are dropped.
        if (tapAd==true){
            Log.log("Already sent clickAd to the server, wait response.");
            return;
        }
        
        tapAd=true;
        // The request runs on the shared worker, so it waits behind any retry delay queued before
        // it.
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject request = new JSONObject();
                    request.put("appId", Configuration.getInstance().getAppID());
                    request.put("randomUID", Configuration.getInstance().getRandomUID());
                    request.put("appUserId",  Configuration.getInstance().getAppUserId());
                    request.put("placementId", placementId);  
                    // adType is sent as the ordinal of AdType.Interstitial, and adId only when the
                    // ad has one.
                    request.put("adType", AdType.Interstitial.ordinal());  
                    if (jsonAd.has("adId"))
                        request.put("adId", jsonAd.getString("adId")); 

                    JSONObject event = new JSONObject();
                    event.put("clickAd", request);

                    ResponceEntity responce=HTTPRequest.sendRequest(event.toString());

                    // On failure tapAd is cleared so the next tap sends the request again;
                    // alreadySendTap stays false.
                    if (responce == null || responce.code != 200) {
                        Log.log("[InterstatialController][tapTarget] Error request click ad.");
                        tapAd=false;
                        return;
                    }
                    
                    // Marked before click so later taps skip the server.
                    alreadySendTap=true;
                    click();

                    tapAd=false;
                } catch (Exception e) {
                    tapAd=false;
                    Profiling.sendEvent("Error", "InterstatialController", "tapTarget",e.getMessage());
                }
            }
        });
    }
    
    private void click(){
        // Runs on the worker after the server answers, or on the tapping thread for later taps; a
        // closed ad or an app that is not running drops the click.
        if (tapClose==true){
            Log.log("[InterstatialController][click] Receive responce from server on clickAd request, but interstitial already closed.");
            return;
        }
        
        if (ActivityFactory.getInstance().isRunning()==false){
            Log.log("[InterstitialController][click] App don't running");
            return;
        }
        
        if (invoker!=null){
            invoker.interstitialDidClick(placementId);
        }

        try {
            String targetURL = jsonAd.getString("targetURL");
            // Opens the target URL with an ACTION_VIEW intent from the current activity, so the
            // system picks the handler.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
            ActivityFactory.getInstance().getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialController", "click",e.getMessage());
            Log.log("[VideoViewController][tapTarget] Error open target URL: "+e.getMessage());
        }
    }
//--------------------------------------------------------------              
//
// Stop Of InterstitialActivityListener Methods
//
//--------------------------------------------------------------   

//--------------------------------------------------------------              
//
// Start Of ActivityResumeListener Methods
//
//--------------------------------------------------------------  
         
    @Override
    public void resume() {
        // Unregisters at once so each parked retry is restarted only once.
        ActivityFactory.getInstance().removeResumeListener(instance);
        
        if (waitResumeForRequest==true){
            waitResumeForRequest=false;
            // Restarts through repeatRequestAfterError, so the delay passes again before the
            // request is sent.
            repeatRequestAfterError();
        }
    }
    
//--------------------------------------------------------------              
//
// Stop Of ActivityResumeListener Methods
//
//--------------------------------------------------------------  
}
