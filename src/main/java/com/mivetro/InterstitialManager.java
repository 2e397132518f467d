/*
 * Keeps one interstitial controller per placement id and forwards show and cache calls to it,
 * creating and wiring the controller on first use. Each new controller gets the shared invoker,
 * its placement id and this manager as listener, so its closing and failure callbacks come back
 * here. When a controller reports that it was hidden or failed, the manager detaches itself and
 * drops the map entry, so the next call for that placement builds a fresh controller.
 */
package com.mivetro;

import com.mivetro.interstitial.InterstitialController;
import com.mivetro.interstitial.InterstitialControllerListener;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.InvokeListenerMethods;
import com.mivetro.utilities.Log;

import java.util.concurrent.ConcurrentHashMap;

public class InterstitialManager implements InterstitialControllerListener {
                
    /**
     * Keyed by placement id; an entry lives from the first show or cache call until its controller
     * calls hide or error.
     */
    private ConcurrentHashMap<String,InterstitialController> controllers;
    
    private InvokeListenerMethods invoker;
    
//--------------------------------------------------------------              
//
// Constructors
//
//--------------------------------------------------------------         
    
    public InterstitialManager(InvokeListenerMethods invoker){
        controllers=new ConcurrentHashMap<>();
        this.invoker=invoker;
    }
    
    public void showInterstitial(String placementId){
        try {
            if (placementId==null || placementId.length()==0){
                Log.log("[MiveTro][showInterstitial] Error! PlacementId is nil or empty.");
                return; 
            }
            
            // Reuses the controller already loading or ready for this id, so repeated calls reach
            // the same object and its own guards against overlapping work.
            InterstitialController controller=controllers.get(placementId);
            if (controller==null){
                controller=new InterstitialController();
                // The invoker and listener are set before show runs, because loading finishes
                // later on the controller's worker thread and reports through them.
                controller.setInvoker(invoker);
                controller.setPlacementId(placementId);
                controller.setListener(this);
                
                this.controllers.put(placementId, controller);
            }
            
            // If nothing is cached yet this starts a load and marks the controller to display as
            // soon as its files arrive.
            controller.show();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialManager", "showInterstitial",e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * A placement that was never cached, or whose controller already closed or failed, has no
     * entry and so reads as not ready.
     */
    public boolean isReadyInterstital(String placementId){
        InterstitialController controller=controllers.get(placementId);
        if (controller==null){
            return false;
        }
        
        return controller.isReady();
    }
    
    /**
     * True while any tracked controller has a show pending or on screen; a controller stops
     * counting when it clears its flag or leaves the map.
     */
    public boolean isRequestShow(){
        for (InterstitialController controller:controllers.values()){
            if (controller.isRequestShow()){
                return true;
            }
        }
        
        return false;
    }
       
    public void cacheInterstitial(String placementId){
        try {
            if (placementId==null || placementId.length()==0){
                Log.log("[MiveTro][cacheInterstitial] Error! PlacementId is nil or empty.");
                return; 
            }
            
            InterstitialController controller=controllers.get(placementId);
            if (controller==null){
                controller=new InterstitialController();
                controller.setInvoker(invoker);
                controller.setPlacementId(placementId);
                controller.setListener(this);
                
                this.controllers.put(placementId, controller);
            }
            
            // Same lookup as showInterstitial, but cache only loads and leaves display to a later
            // show call.
            controller.cache();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialManager", "cacheInterstitial",e.getMessage());
            e.printStackTrace();
        }
    }

//--------------------------------------------------------------              
//
// Start Of InterstitialControllerListener Methods
//
//--------------------------------------------------------------      
                 
    @Override
    public void hide(InterstitialController controller) {
        try {
            String placementId=controller.getPlacementId();
            // Entries are keyed by placement id, so without one there is nothing to remove.
            if (placementId==null){
                return;
            }

            controller.setListener(null);
            // A closed controller has destroyed itself and cannot be reused, so it is dropped and
            // a later call for the id creates a new one.
            controllers.remove(placementId);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "InterstitialManager", "hide",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called when a controller gives up, for example for lack of disk space; it is dropped as in
     * hide and its error is passed on.
     */
    @Override
    public void error(InterstitialController controller, AdError error) {
        String placementId=controller.getPlacementId();
        if (placementId==null){
            return;
        }
        
        controller.setListener(null);
        controllers.remove(placementId);
        
        // The failure is reported only after removal, so a caller that retries from this callback
        // gets a new controller.
        invoker.interstitialDidFailToLoad(placementId, error);
    }

//--------------------------------------------------------------              
//
// Stop Of InterstitialControllerListener Methods
//
//--------------------------------------------------------------          
                 
}
