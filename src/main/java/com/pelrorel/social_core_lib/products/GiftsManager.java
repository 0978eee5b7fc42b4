/*
 * Keeps one shared list of all gifts and a second list holding only the gifts whose status is
 * ACTIVE. Callers store the full list with setGifts and then call makeActiveGiftsList to rebuild
 * the active list. Lookup by id reads the full list. Position lookup, random picks and the
 * chat-opener search read only the active list, so they see stale data until the rebuild runs. The
 * methods use no locking, so concurrent writers must coordinate among themselves.
 */
package com.pelrorel.social_core_lib.products;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class GiftsManager {

    /**
     * Double-checked locking with volatile; the lists are assigned inside the lock before the
     * instance is published to other callers.
     */
    private static volatile GiftsManager instance;
    /**
     * Both lists are set to empty lists before the instance is published. setGifts can later
     * replace gifts with any list, including null. makeActiveGiftsList clears and refills
     * activeGifts in place, so a reference from getActiveGifts sees the rebuild unless
     * setActiveGifts swapped in another list.
     */
    private ArrayList<Gift> gifts,activeGifts;

    public static GiftsManager getInstance() {
        if (instance == null) {
            synchronized (GiftsManager.class) {
                if (instance == null) {
                    GiftsManager created = new GiftsManager();
                    created.gifts = new ArrayList<Gift>();
                    created.activeGifts= new ArrayList<Gift>();
                    instance = created;
                }
            }
        }
        return instance;
    }

    /**
     * When gifts is null nothing happens, and the previous active list is kept. Otherwise the
     * active list keeps the same order as gifts.
     */
    public void makeActiveGiftsList(){
        if(gifts!=null){
            activeGifts.clear();
            for(Gift gift:gifts){
                if(gift.getStatus()== Product.Status.ACTIVE){
                    activeGifts.add(gift);
                }
            }
        }
    }

    public ArrayList<Gift> getGifts() {
        return gifts;
    }

    public void setGifts(ArrayList<Gift> gifts) {
        this.gifts = gifts;
    }

    public ArrayList<Gift> getActiveGifts() {
        return activeGifts;
    }

    public void setActiveGifts(ArrayList<Gift> activeGifts) {
        this.activeGifts = activeGifts;
    }

    /**
     * Linear search through the full list, not only the active gifts. The first match wins if ids
     * repeat, and null is returned when none match. gifts must be non-null here.
     */
    public Gift getGiftWithId(int giftId){
        for(Gift gift : gifts){
            if(gift.getProductId()==giftId){
                return gift;
            }
        }
        return null;
    }

    /**
     * Returns the index in the active list, which is what list positions in callers refer to, or
     * -1 when the id is not active.
     */
    public int getActiveGiftPositionInListById(int giftId){
        for(int i=0;i<activeGifts.size();i++){
            if(activeGifts.get(i).getProductId()==giftId){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns up to three distinct product ids, chosen by drawing random indexes and skipping ids
     * already picked. For example, 5 active gifts give 3 ids, 2 active gifts give both ids in
     * random order, and an empty list gives an empty result. The seed is the current time in
     * milliseconds.
     */
    public ArrayList<Integer> get3RandomGifts(){
        ArrayList<Integer> randomGifts=new ArrayList<>();
        if(activeGifts.size()!=0) {
            Random random=new Random(Calendar.getInstance().getTimeInMillis());
            int randomNumber,giftId;
            // never ask for more distinct gifts than there are active ones
            int count=Math.min(3,activeGifts.size());
            while(randomGifts.size()<count){
                randomNumber=random.nextInt(activeGifts.size());
                giftId=activeGifts.get(randomNumber).getProductId();
                if(!randomGifts.contains(giftId)){
                    randomGifts.add(giftId);
                }
            }
        }
        return randomGifts;
    }

    /**
     * Returns the index of the first active chat-opener gift. It returns 0 when there is none or
     * when the list is null, so a result of 0 cannot tell "first item" apart from "not found".
     */
    public int getChatOpenerPosition(){
        if(activeGifts!=null){
            for(int i=0;i<activeGifts.size();i++){
                if(activeGifts.get(i).isChatOpener()){
                    return i;
                }
            }
       }
        return 0;
    }





}
